package com.belmevo.app.ui.kimi

/**
 * Holds one record row, with an optional image, title, detail, send time and delivery flag.
 */
data class KimiPaperRow(val id:String,val role:String,val text:String,val image:String?=null,val title:String="",val detail:String="",val sentAt:Long?=null,val targetDelivered:Boolean=false)
