// Stands in for the Matrix Rust SDK's uniffi.ruma_events state event types.
package uniffi.ruma_events

sealed class StateEventType(val type: String) {
    object CallMember : StateEventType("org.matrix.msc3401.call.member")
    class Custom(value: String) : StateEventType(value)

    override fun equals(other: Any?) = other is StateEventType && other.type == type
    override fun hashCode() = type.hashCode()
}

fun stateEventTypeFromString(value: String): StateEventType =
    if (value == StateEventType.CallMember.type) StateEventType.CallMember else StateEventType.Custom(value)
