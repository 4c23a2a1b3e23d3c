package com.belmevo.app.util

import androidx.annotation.DrawableRes

/**
 * Every entry is a custom getter or a function, so isZh() is checked on each read. A plain `val x
 * = ...` initializer in an object would keep the language that applied on first access.
 */
object L10n {
    data class ForceUpdateHighlight(
        @param:DrawableRes val logoRes: Int?,
        val title: String,
        val detail: String,
    )

    object Membership {
        val history get() = if (isZh()) "会员到账记录" else "Membership receipts"
        val noHistory get() = if (isZh()) "暂无到账记录" else "No receipts yet"
        val retry get() = if (isZh()) "记录暂时无法加载，点击重试" else "Couldn't load receipts. Tap to retry"
        /**
         * date is inserted verbatim, with no formatting or localisation applied here.
         */
        fun validUntil(date: String) = if (isZh()) "有效期至 $date" else "Access until $date"
        fun original(plan: String, date: String) = if (isZh()) "赠送结束后恢复 $plan，原权益保留至 $date。" else "After the gift, $plan resumes until $date."
        val computerUnreachable get() = if(isZh()) "暂时连不上电脑，请稍后重新分享" else "Can't reach your computer right now. Please share again"
        val done get() = if(isZh()) "知道了" else "Got it"
        val close get() = if(isZh()) "关闭" else "Close"

        /**
         * kind must match exactly, including case. Any unlisted kind, an empty string included,
         * falls through to the generic "activated" title, so a new kind never throws.
         * "gift_extension" and "cycle" ignore plan.
         */
        fun title(kind: String, plan: String) = when (kind) {
            "gift_extension" -> if (isZh()) "赠送时长已到账" else "Gift extension received"
            "renewal" -> if (isZh()) "$plan 已续费" else "$plan renewed"
            "reactivation" -> if (isZh()) "$plan 已重新开通" else "$plan reactivated"
            "upgrade" -> if (isZh()) "已升级至 $plan" else "Upgraded to $plan"
            "cycle" -> if (isZh()) "付费周期已更新" else "Billing cycle updated"
            "gift" -> if (isZh()) "获赠 $plan" else "You've received $plan"
            else -> if (isZh()) "$plan 已开通" else "$plan activated"
        }
    }

    object Media {
        val imageFailedRetry get() = if (isZh()) "图片加载失败，点按重试" else "Image failed to load. Tap to retry"
        val imageNotReadyRetry get() = if (isZh()) "图片暂未就绪 · 点按重试" else "Image not ready · tap to retry"
        val imageLoading get() = if (isZh()) "正在加载图片…" else "Loading image…"
        val imageExpired get() = if (isZh()) "图片已过期" else "Image expired"
        val audioFailedRetry get() = if (isZh()) "音频加载失败，点按重试" else "Audio failed to load. Tap to retry"
        val linkFailedRetry get() = if (isZh()) "链接打开失败，点按重试" else "Couldn't open link. Tap to retry"
        val retry get() = if (isZh()) "重试" else "Retry"
        val cancel get() = if (isZh()) "取消" else "Cancel"
    }

    object MobilePrivacy {
        val title get() = if (isZh()) "电脑防窥" else "Computer privacy"
        val signedOut get() = if (isZh()) "登录后查看电脑防窥状态" else "Sign in to view computer privacy"
        val loading get() = if (isZh()) "正在读取电脑状态…" else "Reading computer status…"
        val unknown get() = if (isZh()) "当前状态待确认" else "Current status unconfirmed"
        val empty get() = if (isZh()) "还没有连接电脑" else "No computers connected"
        val inactive get() = if (isZh()) "屏幕未遮挡" else "Screen is visible"
        val active get() = if (isZh()) "正在遮挡屏幕" else "Screen is covered"
        val sending get() = if (isZh()) "正在取消遮挡…" else "Removing screen cover…"
        val waiting get() = if (isZh()) "取消结果待确认" else "Removal is unconfirmed"
        val failed get() = if (isZh()) "取消请求未成功" else "Removal request was rejected"
        val offline get() = if (isZh()) "暂时无法联系电脑，无法取消" else "Cannot reach the computer to remove the cover"
        val unsupported get() = if (isZh()) "暂不支持手机取消" else "Removal from phone is unavailable"
        val released get() = if (isZh()) "已取消遮挡" else "Screen cover removed"
        val cancelCover get() = if (isZh()) "取消遮挡" else "Remove cover"
        val retry get() = if (isZh()) "重新取消" else "Retry removal"
        val refresh get() = if (isZh()) "刷新状态" else "Refresh status"
        val close get() = if (isZh()) "关闭" else "Close"
        val unavailable get() = if (isZh()) "无法访问这台电脑" else "This computer is no longer accessible"
        val login get() = if (isZh()) "登录" else "Sign in"
        val help get() = if (isZh()) "查看连接方式" else "Connection help"
        val coverHint get() = if (isZh()) "防窥中 · Agent 照常工作" else "Privacy screen on · Agents keep working"
        val explanation get() = if (isZh()) "取消后，电脑前的人将能看见屏幕。此操作不会停止 Agent 的任务。" else "Removing the cover makes the screen visible to people at the computer. This does not stop Agent tasks."
        val enableOnComputer get() = if (isZh()) "需要遮挡时，请在电脑上开启" else "To cover the screen, enable privacy mode on the computer."
        val releaseHelp get() = if (isZh()) "请在电脑上使用防窥模式的解除入口。" else "Use the privacy-mode exit on the computer."
        val knownActive get() = if (isZh()) "上次确认：屏幕被遮挡" else "Last confirmed: screen covered"
        val knownInactive get() = if (isZh()) "上次确认：屏幕未遮挡" else "Last confirmed: screen visible"
        val noneActive get() = if (isZh()) "目前没有电脑遮挡屏幕" else "No computers have a screen cover"
        val partial get() = if (isZh()) "部分电脑状态待确认" else "Some computer states are unconfirmed"

        /**
         * count is inserted as-is. Zero and negative values get no special wording here.
         */
        fun count(count: Int) = if (isZh()) "$count 台电脑正在遮挡" else "$count computers have a screen cover"

        val inlineUnknown get() = if (isZh()) "防窥状态待确认" else "Privacy status unconfirmed"
        val inlineInactive get() = if (isZh()) "防窥未开启" else "Privacy off"
        val inlineActive get() = if (isZh()) "防窥中" else "Privacy on"
        /**
         * This combines the unknown status with the offline reason, unlike inlineUnknown, which
         * gives no reason.
         */
        val inlineOffline get() = if (isZh()) "防窥状态未知 · 电脑离线" else "Privacy unknown · Offline"
        val viewStatus get() = if (isZh()) "查看" else "View"
    }
}
