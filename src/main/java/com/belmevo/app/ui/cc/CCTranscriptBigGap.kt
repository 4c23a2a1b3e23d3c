/*
 * Defines an exception whose only content is the fixed message cc_transcript_big_gap.
 */
package com.belmevo.app.ui.cc

class CCTranscriptBigGap : Exception("cc_transcript_big_gap")
