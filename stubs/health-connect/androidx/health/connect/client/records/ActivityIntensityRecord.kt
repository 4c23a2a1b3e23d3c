// Stand-in for Health Connect's ActivityIntensityRecord, which only connect-client 1.2.0-alpha
// carries and no registry serves. ui/skills/AndroidHealthTools.kt names the class alone, and reads
// it only once the platform reports the activity-intensity feature, which connect-client 1.1.0 never does.
package androidx.health.connect.client.records

import androidx.health.connect.client.records.metadata.Metadata

class ActivityIntensityRecord(override val metadata: Metadata) : Record
