package fi.selbenix.common.appconfig.n3k

/**
 * How a container places its children: stacked top to bottom, or left to right wrapping into new
 * lines. JSON {"lv": {}} or {"fh": {}} (see ChildLayoutDeserializer).
 */
enum class ChildLayout {
    LINEAR_VERTICAL,
    FLOW_HORIZONTAL,
}
