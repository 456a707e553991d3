/*
 * Enumerates event actions, where only some entries carry a short encoding string.
 */
package io.ellarix.data.event

/**
 * _encodingChar stays null for entries declared without an argument, such as ERROR, UNKNOWN,
 * IGNORE and every KOIN_ entry, so encodingChar() throws for them.
 */
enum class EventAction(val _encodingChar: String? = null) {
    SDK_PING("ping"),
    SDK_LOG("log"),
    SDK_TRACE("trace"),
    SDK_PROPERTIES("props"),
    SDK_ISSUE("issue"),

    ERROR,

    UNKNOWN,

    IGNORE,

    KOIN_INIT,
    KOIN_INDEX,
    KOIN_MODULES_LOAD,
    KOIN_EAGER_CREATE,
    KOIN_GET,
    KOIN_CREATE,
    KOIN_PARAM,
    KOIN_SCOPE_CREATE,
    KOIN_SCOPE_DROP,
    KOIN_ERROR,

    /**
     * Activity lifecycle codes share the aa_ prefix and fragment codes below use af_; for example,
     * ANDROID_FRAGMENT_VIEW_CREATED encodes as af_vcr.
     */
    ANDROID_ACTIVITY_CREATED("aa_cre"),
    ANDROID_ACTIVITY_STARTED("aa_sta"),
    ANDROID_ACTIVITY_RESUMED("aa_res"),
    ANDROID_ACTIVITY_PAUSED("aa_pau"),
    ANDROID_ACTIVITY_STOPPED("aa_sto"),
    ANDROID_ACTIVITY_SAVE_INSTANCE("aa_sav"),
    ANDROID_ACTIVITY_DESTROYED("aa_des"),

    ANDROID_FRAGMENT_ATTACHED("af_att"),
    ANDROID_FRAGMENT_CREATED("af_cre"),
    ANDROID_FRAGMENT_STARTED("af_sta"),
    ANDROID_FRAGMENT_RESUMED("af_res"),
    ANDROID_FRAGMENT_PAUSED("af_pau"),
    ANDROID_FRAGMENT_STOPPED("af_sto"),
    ANDROID_FRAGMENT_VIEW_CREATED("af_vcr"),
    ANDROID_FRAGMENT_DETACHED("af_det"),
    ANDROID_FRAGMENT_DESTROYED("af_des")

}
