/*
 * Defines the fixed, ordered list of eleven settings navigation entries. Each entry pairs a
 * SettingSection with a Chinese label and a drawable icon, and no section appears twice.
 */
package com.selvero.xyxpos.setting;

import com.selvero.xyxpos.ordersystem.advertisement.R;
import com.selvero.xyxpos.setting.bean.SettingNavigationItemUiState;
import com.selvero.xyxpos.setting.bean.SettingSection;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * 配置分类 item
 */
public abstract class SettingNavigationDataKt {
    /**
     * Two pairs of entries share an icon: KDS and CUSTOMER_DISPLAY both use
     * setting_customer_display, and DEVICE and PAYMENT_TERMINAL both use setting_payment_terminal.
     * Replacing either drawable therefore changes two entries at once. R is imported from the
     * ordersystem.advertisement package, so every drawable named here must exist in that resource
     * set. List position is the only ordering the list has, so inserting an entry shifts the index
     * of each entry after it.
     */
    public static final List<SettingNavigationItemUiState> settingNavigationItems = CollectionsKt.listOf(new SettingNavigationItemUiState[]{
            new SettingNavigationItemUiState(SettingSection.GENERAL, "通用设置", R.drawable.setting_general),
            new SettingNavigationItemUiState(SettingSection.BUSINESS, "营业设置", R.drawable.setting_business),
            new SettingNavigationItemUiState(SettingSection.KDS, "KDS", R.drawable.setting_customer_display),
            new SettingNavigationItemUiState(SettingSection.DEVICE, "设备", R.drawable.setting_payment_terminal),
            new SettingNavigationItemUiState(SettingSection.PRINTER, "打印机", R.drawable.setting_printer),
            new SettingNavigationItemUiState(SettingSection.CASH_DRAWER, "钱箱", R.drawable.setting_cash_drawer),
            new SettingNavigationItemUiState(SettingSection.PAYMENT_TERMINAL, "支付终端", R.drawable.setting_payment_terminal),
            new SettingNavigationItemUiState(SettingSection.ELECTRONIC_SCALE, "电子秤", R.drawable.setting_scale),
            new SettingNavigationItemUiState(SettingSection.CARD_READER, "读卡器", R.drawable.setting_card_reader),
            new SettingNavigationItemUiState(SettingSection.CUSTOMER_DISPLAY, "客显屏", R.drawable.setting_customer_display),
            new SettingNavigationItemUiState(SettingSection.ABOUT, "关于", R.drawable.setting_about)
    });
}
