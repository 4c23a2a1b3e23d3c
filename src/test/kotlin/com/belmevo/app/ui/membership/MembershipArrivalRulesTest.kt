package com.belmevo.app.ui.membership

import com.belmevo.app.util.L10n
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** ST9: a granted plan's arrival is read from the billing feed; its optional revert fields may be null. */
class MembershipArrivalRulesTest {
    @Test
    fun arrivalParsesItsRequiredFieldsAndDropsNullRevertFields() {
        val arrival = MembershipArrival.parse(JSONObject(
            """{"id":"a1","kind":"grant","style":"card","displayName":"Plus","effectiveAt":"2025-01-01T00:00:00Z",
               "expiresAt":"2025-02-01T00:00:00Z","revertsTo":null}""",
        ))
        assertEquals("a1", arrival.id)
        assertEquals("card", arrival.style)
        assertNull(arrival.revertsTo)
        assertNull(arrival.originalExpiresAt)
        L10n.setLanguage("en")
        assertEquals("—", MembershipArrival.date("not a date"))
    }
}
