/*
 * Defines an exception whose only content is the fixed message cc_transcript_source_missing.
 */
package com.belmevo.app.ui.cc

class CCTranscriptSourceMissing : Exception("cc_transcript_source_missing")
