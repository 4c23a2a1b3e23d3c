/*
 * Lists every health data type the app knows, in a fixed order, and looks one up by id.
 * HealthDataPermissions builds its permission sets from this list, so each entry's permission
 * field decides which read permissions are requested. An id starting with medical_ is what marks
 * an entry as a medical record. CATALOG_REVISION is read by needsRefresh to force a new permission
 * request for anything stored under an older revision.
 */
package com.belmevo.app.ui.skills

/**
 * The list is built once, when the object is first used, and never changes afterwards, so byId and
 * the permission sets always see the same entries. Raising CATALOG_REVISION makes needsRefresh
 * return true for every stored revision below the new value. This forces a refresh even where the
 * stored request already covers each supported permission.
 */
internal object HealthDataRegistry {
    /** Stored permission revisions below this value trigger a permission refresh. */
    const val CATALOG_REVISION = 3

    /**
     * Arguments are positional in declaration order: id, family, display name, unit, record class
     * name, permission, aggregate metric; trailing ones left out default to null. Entries with no
     * permission, such as electrocardiogram or date_of_birth, add nothing to the permission sets.
     * Several entries share one permission, for example step_count and steps_cadence both use
     * READ_STEPS, and the set keeps it once. Every medical_ entry uses MedicalResource with a
     * READ_MEDICAL_DATA_ permission, so these entries land in medicalReadPermissions. List order
     * becomes the order of allReadPermissions.
     */
    val types: List<HealthDataDescriptor> =
        listOf(
            HealthDataDescriptor("step_count", "activity", "Step Count", "count", "StepsRecord", "READ_STEPS", "COUNT_TOTAL"),
            HealthDataDescriptor("active_energy", "activity", "Active Calories", "kcal", "ActiveCaloriesBurnedRecord", "READ_ACTIVE_CALORIES_BURNED", "ACTIVE_CALORIES_TOTAL"),
            HealthDataDescriptor("total_energy", "activity", "Total Calories", "kcal", "TotalCaloriesBurnedRecord", "READ_TOTAL_CALORIES_BURNED", "ENERGY_TOTAL"),
            HealthDataDescriptor("basal_metabolic_rate", "activity", "Basal Metabolic Rate", "kcal/day", "BasalMetabolicRateRecord", "READ_BASAL_METABOLIC_RATE"),
            HealthDataDescriptor("distance", "activity", "Distance", "m", "DistanceRecord", "READ_DISTANCE", "DISTANCE_TOTAL"),
            HealthDataDescriptor("elevation_gained", "activity", "Elevation Gained", "m", "ElevationGainedRecord", "READ_ELEVATION_GAINED", "ELEVATION_GAINED_TOTAL"),
            HealthDataDescriptor("floors_climbed", "activity", "Floors Climbed", "floors", "FloorsClimbedRecord", "READ_FLOORS_CLIMBED", "FLOORS_CLIMBED_TOTAL"),
            HealthDataDescriptor("wheelchair_pushes", "activity", "Wheelchair Pushes", "count", "WheelchairPushesRecord", "READ_WHEELCHAIR_PUSHES", "COUNT_TOTAL"),
            HealthDataDescriptor("speed", "activity", "Speed", "m/s", "SpeedRecord", "READ_SPEED"),
            HealthDataDescriptor("power", "activity", "Power", "W", "PowerRecord", "READ_POWER"),
            HealthDataDescriptor("cycling_cadence", "activity", "Cycling Cadence", "rpm", "CyclingPedalingCadenceRecord", "READ_EXERCISE"),
            HealthDataDescriptor("steps_cadence", "activity", "Steps Cadence", "steps/min", "StepsCadenceRecord", "READ_STEPS"),
            HealthDataDescriptor("activity_intensity", "activity", "Activity Intensity", null, "ActivityIntensityRecord", "READ_ACTIVITY_INTENSITY"),
            HealthDataDescriptor("exercise_session", "workout", "Exercise Session", null, "ExerciseSessionRecord", "READ_EXERCISE"),
            HealthDataDescriptor("planned_exercise_session", "workout", "Planned Exercise Session", null, "PlannedExerciseSessionRecord", "READ_PLANNED_EXERCISE"),
            HealthDataDescriptor("heart_rate", "heart", "Heart Rate", "bpm", "HeartRateRecord", "READ_HEART_RATE", "BPM_AVG"),
            HealthDataDescriptor("resting_heart_rate", "heart", "Resting Heart Rate", "bpm", "RestingHeartRateRecord", "READ_RESTING_HEART_RATE", "BPM_AVG"),
            HealthDataDescriptor("heart_rate_variability_rmssd", "heart", "Heart Rate Variability (RMSSD)", "ms", "HeartRateVariabilityRmssdRecord", "READ_HEART_RATE_VARIABILITY"),
            HealthDataDescriptor("blood_pressure", "heart", "Blood Pressure", "mmHg", "BloodPressureRecord", "READ_BLOOD_PRESSURE"),
            HealthDataDescriptor("oxygen_saturation", "respiratory", "Oxygen Saturation", "%", "OxygenSaturationRecord", "READ_OXYGEN_SATURATION"),
            HealthDataDescriptor("respiratory_rate", "respiratory", "Respiratory Rate", "breaths/min", "RespiratoryRateRecord", "READ_RESPIRATORY_RATE"),
            HealthDataDescriptor("vo2_max", "respiratory", "VO₂ Max", "ml/kg/min", "Vo2MaxRecord", "READ_VO2_MAX"),
            HealthDataDescriptor("sleep_analysis", "sleep", "Sleep Session", null, "SleepSessionRecord", "READ_SLEEP"),
            HealthDataDescriptor("mindful_session", "mindfulness", "Mindfulness Session", null, "MindfulnessSessionRecord", "READ_MINDFULNESS"),
            HealthDataDescriptor("weight", "body", "Weight", "kg", "WeightRecord", "READ_WEIGHT"),
            HealthDataDescriptor("height", "body", "Height", "m", "HeightRecord", "READ_HEIGHT"),
            HealthDataDescriptor("body_fat_percentage", "body", "Body Fat", "%", "BodyFatRecord", "READ_BODY_FAT"),
            HealthDataDescriptor("lean_body_mass", "body", "Lean Body Mass", "kg", "LeanBodyMassRecord", "READ_LEAN_BODY_MASS"),
            HealthDataDescriptor("bone_mass", "body", "Bone Mass", "kg", "BoneMassRecord", "READ_BONE_MASS"),
            HealthDataDescriptor("body_water_mass", "body", "Body Water Mass", "kg", "BodyWaterMassRecord", "READ_BODY_WATER_MASS"),
            HealthDataDescriptor("body_temperature", "body", "Body Temperature", "degC", "BodyTemperatureRecord", "READ_BODY_TEMPERATURE"),
            HealthDataDescriptor("basal_body_temperature", "reproductive", "Basal Body Temperature", "degC", "BasalBodyTemperatureRecord", "READ_BASAL_BODY_TEMPERATURE"),
            HealthDataDescriptor("skin_temperature", "body", "Skin Temperature", "degC", "SkinTemperatureRecord", "READ_SKIN_TEMPERATURE"),
            HealthDataDescriptor("blood_glucose", "body", "Blood Glucose", "mmol/L", "BloodGlucoseRecord", "READ_BLOOD_GLUCOSE"),
            HealthDataDescriptor("hydration", "nutrition", "Hydration", "L", "HydrationRecord", "READ_HYDRATION", "VOLUME_TOTAL"),
            HealthDataDescriptor("nutrition", "nutrition", "Nutrition", null, "NutritionRecord", "READ_NUTRITION"),
            HealthDataDescriptor("menstruation_flow", "reproductive", "Menstruation Flow", null, "MenstruationFlowRecord", "READ_MENSTRUATION"),
            HealthDataDescriptor("menstruation_period", "reproductive", "Menstruation Period", null, "MenstruationPeriodRecord", "READ_MENSTRUATION"),
            HealthDataDescriptor("intermenstrual_bleeding", "reproductive", "Intermenstrual Bleeding", null, "IntermenstrualBleedingRecord", "READ_INTERMENSTRUAL_BLEEDING"),
            HealthDataDescriptor("cervical_mucus", "reproductive", "Cervical Mucus", null, "CervicalMucusRecord", "READ_CERVICAL_MUCUS"),
            HealthDataDescriptor("ovulation_test", "reproductive", "Ovulation Test", null, "OvulationTestRecord", "READ_OVULATION_TEST"),
            HealthDataDescriptor("sexual_activity", "sexual_health", "Sexual Activity", null, "SexualActivityRecord", "READ_SEXUAL_ACTIVITY"),
            HealthDataDescriptor("medical_allergy", "clinical", "Allergy Record", null, "MedicalResource", "READ_MEDICAL_DATA_ALLERGIES_INTOLERANCES"),
            HealthDataDescriptor("medical_condition", "clinical", "Condition Record", null, "MedicalResource", "READ_MEDICAL_DATA_CONDITIONS"),
            HealthDataDescriptor("medical_lab_result", "clinical", "Laboratory Result", null, "MedicalResource", "READ_MEDICAL_DATA_LABORATORY_RESULTS"),
            HealthDataDescriptor("medical_medication", "clinical", "Medication Record", null, "MedicalResource", "READ_MEDICAL_DATA_MEDICATIONS"),
            HealthDataDescriptor("medical_procedure", "clinical", "Procedure Record", null, "MedicalResource", "READ_MEDICAL_DATA_PROCEDURES"),
            HealthDataDescriptor("medical_vaccine", "clinical", "Vaccine Record", null, "MedicalResource", "READ_MEDICAL_DATA_VACCINES"),
            HealthDataDescriptor("medical_visit", "clinical", "Visit Record", null, "MedicalResource", "READ_MEDICAL_DATA_VISITS"),
            HealthDataDescriptor("medical_vital_sign", "clinical", "Vital Sign Record", null, "MedicalResource", "READ_MEDICAL_DATA_VITAL_SIGNS"),
            HealthDataDescriptor("medical_pregnancy", "clinical", "Pregnancy Record", null, "MedicalResource", "READ_MEDICAL_DATA_PREGNANCY"),
            HealthDataDescriptor("electrocardiogram", "heart", "Electrocardiogram"),
            HealthDataDescriptor("audiogram", "hearing", "Audiogram"),
            HealthDataDescriptor("headphone_audio_exposure", "hearing", "Headphone Audio Exposure"),
            HealthDataDescriptor("environmental_audio_exposure", "hearing", "Environmental Audio Exposure"),
            HealthDataDescriptor("vision_prescription", "vision", "Vision Prescription"),
            HealthDataDescriptor("symptoms", "symptom", "Symptoms"),
            HealthDataDescriptor("biological_sex", "characteristic", "Biological Sex"),
            HealthDataDescriptor("blood_type", "characteristic", "Blood Type"),
            HealthDataDescriptor("date_of_birth", "characteristic", "Date of Birth"),
        )

    /**
     * Linear scan with exact, case-sensitive matching that returns null for an unknown id. If two
     * entries ever shared an id, only the earlier one would be found. Ids are keys such as
     * heart_rate, not display names, so looking up "Heart Rate" returns null.
     */
    fun byId(id: String): HealthDataDescriptor? = types.firstOrNull { it.id == id }
}
