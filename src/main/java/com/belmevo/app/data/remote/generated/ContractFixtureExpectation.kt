/*
 * Pairs each fixture expectation with its wire string.
 */
package com.belmevo.app.data.remote.generated

enum class ContractFixtureExpectation(val wireValue: String) {
    ACCEPT("accept"),
    REJECT("reject"),
    CURSOR_NOT_ADVANCED("cursor_not_advanced");

    companion object {
        /**
         * Throws NoSuchElementException when no entry's wireValue equals value exactly.
         */
        fun fromWire(value: String): ContractFixtureExpectation =
            entries.first { it.wireValue == value }
    }
}
