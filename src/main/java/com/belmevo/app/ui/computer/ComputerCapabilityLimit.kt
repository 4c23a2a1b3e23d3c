/*
 * Three constants, Question, Approval and Steer, with no extra data.
 */
package com.belmevo.app.ui.computer

enum class ComputerCapabilityLimit {
    Question,
    Approval,
    Steer
}
