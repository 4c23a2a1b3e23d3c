package com.belmevo.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated

import com.belmevo.app.data.model.ChatMessage

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ChatMessageInsertAdapter : EntityInsertAdapter<ChatMessage>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `chat_messages` (`messageId`,`role`,`content`,`timestamp`,`sessionKey`,`connectionMode`,`sendStatus`,`attachmentsJson`,`toolCallsJson`,`isProactive`,`sendContextJson`,`turnStatus`,`turnNotice`,`sendFailureReason`,`sendAttemptAt`,`neverLeftPhone`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ChatMessage) {
    statement.bindText(1, entity.messageId)
    statement.bindText(2, entity.role)
    statement.bindText(3, entity.content)
    statement.bindLong(4, entity.timestamp)
    statement.bindText(5, entity.sessionKey)
    statement.bindText(6, entity.connectionMode)
    val _tmpSendStatus: String? = entity.sendStatus
    if (_tmpSendStatus == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpSendStatus)
    }
    val _tmpAttachmentsJson: String? = entity.attachmentsJson
    if (_tmpAttachmentsJson == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpAttachmentsJson)
    }
    val _tmpToolCallsJson: String? = entity.toolCallsJson
    if (_tmpToolCallsJson == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpToolCallsJson)
    }
    statement.bindLong(10, if (entity.isProactive) 1L else 0L)
    val _tmpSendContextJson: String? = entity.sendContextJson
    if (_tmpSendContextJson == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpSendContextJson)
    }
    val _tmpTurnStatus: String? = entity.turnStatus
    if (_tmpTurnStatus == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpTurnStatus)
    }
    val _tmpTurnNotice: String? = entity.turnNotice
    if (_tmpTurnNotice == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpTurnNotice)
    }
    val _tmpSendFailureReason: String? = entity.sendFailureReason
    if (_tmpSendFailureReason == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpSendFailureReason)
    }
    val _tmpSendAttemptAt: Long? = entity.sendAttemptAt
    if (_tmpSendAttemptAt == null) {
      statement.bindNull(15)
    } else {
      statement.bindLong(15, _tmpSendAttemptAt)
    }
    statement.bindLong(16, if (entity.neverLeftPhone) 1L else 0L)
  }
}
