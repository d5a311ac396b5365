package com.selvero.xyxpos.setting.bean

/**
 * What a tappable settings row does. SettingActivity.handleRowAction dispatches on the ordinal,
 * so the order is fixed. permissionCode is the staff permission a row without its own
 * authorisation flow is checked against; null runs the row directly.
 */
enum class SettingRowAction(val permissionCode: String?) {
    TAP_ABOUT_DEVICE_SN(null),
    TAP_BUSINESS_ONLINE_STATUS(null),
    RESET_BUSINESS_DATA("pos_settings_business"),
    RESET_TABLE_DATA("pos_settings_business"),
    OPEN_SOUND(null),
    OPEN_DISPLAY(null),
    OPEN_NETWORK(null),
    OPEN_NETWORK_CONFIG(null),
    OPEN_LANGUAGE(null),
    OPEN_BACKGROUND(null),
    RESTART_DEVICE("pos_settings_devices"),
    TOGGLE_APP_SCREEN_LOCK(null),
    LOCK_NOW(null),
    EDIT_DEVICE_NAME("pos_settings_business"),
    SWITCH_DEVICE_TYPE("pos_settings_devices"),
    EDIT_TABLE_AREAS("pos_settings_business"),
    TOGGLE_ORDER_VOICE_PROMPT("pos_settings_business"),
    SYNC_STORE_CONFIG("pos_settings_business"),
    REFRESH_WAITLIST_DATA("pos_settings_business"),
    EDIT_KDS_TIMEOUT("pos_settings_kds"),
    EDIT_KDS_WORK_MODE("pos_settings_kds"),
    EDIT_KDS_STATION_BINDING("pos_settings_kds"),
    EDIT_KDS_STATION("pos_settings_kds"),
    TOGGLE_KDS_VOICE_PROMPT("pos_settings_kds"),
    TOGGLE_KDS_MERGE_SAME_DISH("pos_settings_kds"),
    EDIT_KDS_ORDER_TIME_RANGE("pos_settings_kds"),
    TOGGLE_KDS_LOCAL_SOLD_OUT("pos_settings_kds"),
    EDIT_SHIFT_CASH_INITIAL_AMOUNT("pos_settings_editCashReserve"),
    OPEN_CASH_DRAWER("pos_settings_cashDrawer"),
    CHECK_APP_UPDATE(null),
    OPEN_RECOVERY_TASKS(null),
}
