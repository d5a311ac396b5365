/*
 * Builds one fixed, fully populated settings-screen state so the screen can be rendered without
 * live data. The class's static initializer runs once, when the class is first loaded. It builds a
 * state object for each settings page: general, business, KDS, shop devices, printers, cash
 * drawer, payment terminals, customer display, about, and two placeholder pages. It then wraps
 * them all, with the shared navigation list, in one SettingScreenUiState held in a single static
 * field.
 */
package com.selvero.xyxpos.setting;

import com.selvero.xyxpos.setting.bean.AboutSettingPageUiState;
import com.selvero.xyxpos.setting.bean.BusinessSettingPageUiState;
import com.selvero.xyxpos.setting.bean.CashDrawerSettingPageUiState;
import com.selvero.xyxpos.setting.bean.CustomerDisplaySettingPageUiState;
import com.selvero.xyxpos.setting.bean.DeviceListSettingPageUiState;
import com.selvero.xyxpos.setting.bean.GeneralSettingPageUiState;
import com.selvero.xyxpos.setting.bean.KdsSettingPageUiState;
import com.selvero.xyxpos.setting.bean.PlaceholderSettingPageUiState;
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState;
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupKey;
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupUiState;
import com.selvero.xyxpos.setting.bean.SettingDisplayModeUiState;
import com.selvero.xyxpos.setting.bean.SettingInfoNoticeUiState;
import com.selvero.xyxpos.setting.bean.SettingOptionGroupUiState;
import com.selvero.xyxpos.setting.bean.SettingOptionKey;
import com.selvero.xyxpos.setting.bean.SettingOptionUiState;
import com.selvero.xyxpos.setting.bean.SettingRowAction;
import com.selvero.xyxpos.setting.bean.SettingRowUiState;
import com.selvero.xyxpos.setting.bean.SettingScreenConfig;
import com.selvero.xyxpos.setting.bean.SettingScreenUiState;
import com.selvero.xyxpos.setting.bean.SettingShopDevicePageUiState;
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState;
import com.selvero.xyxpos.setting.bean.SettingStatusTone;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

/** Static sample state used to preview the settings screen. */
public abstract class SettingPreviewDataKt {

    /**
     * Set exactly once, at the end of the static block. Being static and final, the same instance
     * is handed to every caller, so nothing here gives each reader a fresh copy.
     */
    public static final SettingScreenUiState previewSettingScreenUiState;

    static {
        // This field is read while this class initializes. The preview holds a reference to that
        // same navigation list object rather than building its own.
        List settingNavigationItems = SettingNavigationDataKt.settingNavigationItems;
        // Within each option group, exactly one option is passed true, and it is always the first
        // one ("默认"). The integer after each option list equals that list's size (3 and 3 here).
        // Rows with a TOGGLE_ action pass a Boolean in the slot before the action, and other rows
        // pass null there. The screen lock toggle starts as FALSE here. ArraysKt.asList returns a
        // fixed-size list backed by the array, so these lists cannot grow.
        GeneralSettingPageUiState generalSettingPageUiState = new GeneralSettingPageUiState("通用设置", true, ArraysKt.asList(new SettingRowUiState[]{new SettingRowUiState("网络", null, "LuckyPOS", null, SettingStatusTone.NORMAL, null, true, true, false, null, SettingRowAction.OPEN_NETWORK), new SettingRowUiState("语言", null, "简体中文", null, SettingStatusTone.NORMAL, null, true, true, false, null, SettingRowAction.OPEN_LANGUAGE), new SettingRowUiState("声音", null, "提示音量：70%", null, SettingStatusTone.NORMAL, null, true, true, false, null, SettingRowAction.OPEN_SOUND)}), new SettingOptionGroupUiState("字体大小", null, ArraysKt.asList(new SettingOptionUiState[]{new SettingOptionUiState(SettingOptionKey.FONT_SIZE_DEFAULT, "默认", true), new SettingOptionUiState(SettingOptionKey.FONT_SIZE_LARGE, "大", false), new SettingOptionUiState(SettingOptionKey.FONT_SIZE_EXTRA_LARGE, "超大", false)}), 3, null), new SettingOptionGroupUiState("卡片背景色", null, ArraysKt.asList(new SettingOptionUiState[]{new SettingOptionUiState(SettingOptionKey.CARD_BACKGROUND_DEFAULT, "默认", true), new SettingOptionUiState(SettingOptionKey.CARD_BACKGROUND_DEEP, "深", false), new SettingOptionUiState(SettingOptionKey.CARD_BACKGROUND_DEEPEST, "最深", false)}), 3, null), ArraysKt.asList(new SettingRowUiState[]{new SettingRowUiState("显示", null, "亮度: 100%", null, SettingStatusTone.NORMAL, null, true, true, false, null, SettingRowAction.OPEN_DISPLAY), new SettingRowUiState("网络接口配置", null, "当前环境与国家", null, SettingStatusTone.NORMAL, null, true, true, false, null, SettingRowAction.OPEN_NETWORK_CONFIG)}), ArraysKt.asList(new SettingRowUiState[]{new SettingRowUiState("锁屏功能", "启用后，屏幕熄灭时进入锁屏界面", null, null, SettingStatusTone.NORMAL, null, false, true, false, Boolean.FALSE, SettingRowAction.TOGGLE_APP_SCREEN_LOCK), new SettingRowUiState("重启设备", null, null, null, SettingStatusTone.NORMAL, null, false, true, false, null, SettingRowAction.RESTART_DEVICE), new SettingRowUiState("立即锁屏", null, null, null, SettingStatusTone.NORMAL, null, false, true, false, null, SettingRowAction.LOCK_NOW)}));
        // The "系统服务" row passes null as its action, so it has nothing to dispatch. The integer
        // after each option list again equals its size: 5 for order sources and 2 for table range.
        // Each group's first option is the only one passed true. The section titles ("同步", "数据重置")
        // are positional String arguments placed just before the rows they head. Keep that pairing
        // when reordering arguments.
        BusinessSettingPageUiState businessSettingPageUiState = new BusinessSettingPageUiState("营业设置", "基础信息", ArraysKt.asList(new SettingRowUiState[]{new SettingRowUiState("类型", null, "主收银", null, SettingStatusTone.NORMAL, null, true, true, false, null, SettingRowAction.SWITCH_DEVICE_TYPE), new SettingRowUiState("系统服务", null, null, null, SettingStatusTone.NORMAL, null, false, true, false, null, null), new SettingRowUiState("设备名称", null, "Floor 1 POS", null, SettingStatusTone.NORMAL, null, true, true, false, null, SettingRowAction.EDIT_DEVICE_NAME)}), "点餐设置", true, new SettingRowUiState("桌台显示区域", "选择后桌台页只展示对应区域的桌台，全部区域表示不限制。", "全部区域", null, SettingStatusTone.NORMAL, null, true, true, false, null, SettingRowAction.EDIT_TABLE_AREAS), new SettingOptionGroupUiState("接单来源", null, ArraysKt.asList(new SettingOptionUiState[]{new SettingOptionUiState(SettingOptionKey.ORDER_SOURCE_ALL, "所有来源", true), new SettingOptionUiState(SettingOptionKey.ORDER_SOURCE_KIOSK, "自助点餐机", false), new SettingOptionUiState(SettingOptionKey.ORDER_SOURCE_PAD, "Pad", false), new SettingOptionUiState(SettingOptionKey.ORDER_SOURCE_MOBILE_QUICK_ORDER, "点餐手机端快速点餐", false), new SettingOptionUiState(SettingOptionKey.ORDER_SOURCE_MOBILE_TABLE_ORDER, "点餐手机端桌台点餐", false)}), 5, null), new SettingOptionGroupUiState("点餐手机端桌台点餐接单范围", null, ArraysKt.asList(new SettingOptionUiState[]{new SettingOptionUiState(SettingOptionKey.TABLE_RANGE_ALL, "全部", true), new SettingOptionUiState(SettingOptionKey.TABLE_RANGE_SELECTED_AREA_ONLY, "仅接收所选区域订单", false)}), 2, null), true, new SettingRowUiState("接单语音提示", null, null, null, SettingStatusTone.NORMAL, null, false, true, false, Boolean.TRUE, SettingRowAction.TOGGLE_ORDER_VOICE_PROMPT), "同步", new SettingRowUiState("同步店铺配置", "从管理平台同步店铺配置。", null, null, SettingStatusTone.NORMAL, null, false, true, false, null, SettingRowAction.SYNC_STORE_CONFIG), "数据重置", new SettingRowUiState("重置所有数据", "保留基础资料，清除订单、桌态、交班和菜品本地库存设置。", null, null, SettingStatusTone.NORMAL, null, false, true, false, null, SettingRowAction.RESET_BUSINESS_DATA), new SettingRowUiState("重置桌台数据", "清空开桌记录、桌态和关联订单，保留其它营业数据。", null, null, SettingStatusTone.NORMAL, null, false, true, false, null, SettingRowAction.RESET_TABLE_DATA), false);
        // All three timeout rows (20, 30 and 40 minutes, rising by severity) share
        // EDIT_KDS_TIMEOUT, so the action value alone does not tell them apart. The three toggle
        // rows (voice prompt, merge same dish, local sold-out) all start as Boolean.TRUE.
        KdsSettingPageUiState kdsSettingPageUiState = new KdsSettingPageUiState("KDS", "超时设置", "提示：这里设置的是通用时长。", new SettingRowUiState("即将超时", null, "20 分钟", null, SettingStatusTone.NORMAL, null, true, true, false, null, SettingRowAction.EDIT_KDS_TIMEOUT), new SettingRowUiState("超时", null, "30 分钟", null, SettingStatusTone.NORMAL, null, true, true, false, null, SettingRowAction.EDIT_KDS_TIMEOUT), new SettingRowUiState("严重超时", null, "40 分钟", null, SettingStatusTone.NORMAL, null, true, true, false, null, SettingRowAction.EDIT_KDS_TIMEOUT), "档口设置", new SettingRowUiState("KDS本机工作状态", null, "配菜，制作，传菜", null, SettingStatusTone.NORMAL, null, true, true, false, null, SettingRowAction.EDIT_KDS_WORK_MODE), new SettingRowUiState("后厨档口", null, "热菜制作档口 A", null, SettingStatusTone.NORMAL, null, true, true, false, null, SettingRowAction.EDIT_KDS_STATION), new SettingRowUiState("语音提示", null, null, null, SettingStatusTone.NORMAL, null, false, true, false, Boolean.TRUE, SettingRowAction.TOGGLE_KDS_VOICE_PROMPT), new SettingRowUiState("合并相同菜品", null, null, null, SettingStatusTone.NORMAL, null, false, true, false, Boolean.TRUE, SettingRowAction.TOGGLE_KDS_MERGE_SAME_DISH), new SettingRowUiState("订单显示时间范围", null, "最近 3 小时", null, SettingStatusTone.NORMAL, null, true, true, false, null, SettingRowAction.EDIT_KDS_ORDER_TIME_RANGE), new SettingRowUiState("KDS档口绑定", null, "全部档口", null, SettingStatusTone.NORMAL, null, true, true, false, null, SettingRowAction.EDIT_KDS_STATION_BINDING), new SettingRowUiState("允许本机沽清", null, null, null, SettingStatusTone.NORMAL, null, false, true, false, Boolean.TRUE, SettingRowAction.TOGGLE_KDS_LOCAL_SOLD_OUT));
        // Two sample devices that differ in their online flag. The first is passed true with the
        // text "在线" and the second false with "离线", so both display branches show in the preview.
        // Each device repeats its second argument in the ninth slot, and the text fields after it
        // are empty strings.
        SettingShopDevicePageUiState settingShopDevicePageUiState = new SettingShopDevicePageUiState(false, null, ArraysKt.asList(new SettingShopDeviceUiState[]{new SettingShopDeviceUiState("前台 POS", "POS123456", "192.168.1.10:18989", "在线", true, "POS", "主机", null, "POS123456", "", false, false, false, false, false, ""), new SettingShopDeviceUiState("后厨 KDS", "KDS123456", "192.168.1.22:18989", "离线", false, "后厨 KDS", "从机", null, "KDS123456", "", false, false, false, false, false, "")}));
        // The receipt group holds two cards with contrasting tones: SUCCESS with the text
        // "Enabled", and WARNING with the text "异常". The label group passes EmptyList.INSTANCE
        // with a non-null final text ("No label printers"). The non-empty groups pass null in that
        // last slot, so the preview covers both the populated and the empty-group cases.
        DeviceListSettingPageUiState deviceListSettingPageUiState = new DeviceListSettingPageUiState("打印机", ArraysKt.asList(new SettingDeviceGroupUiState[]{new SettingDeviceGroupUiState(SettingDeviceGroupKey.PRINTER_RECEIPT, "Receipt printer", null, "+ 添加打印机", ArraysKt.asList(new SettingDeviceCardUiState[]{new SettingDeviceCardUiState(1001L, "Front desk receipt printer", false, true, "Enabled", SettingStatusTone.SUCCESS, "IP: 192.168.1.100 | Port: 9100 | Updated: 2026-04-22 15:32"), new SettingDeviceCardUiState(1002L, "Kitchen printer", false, false, "异常", SettingStatusTone.WARNING, "打印机异常，请检查纸张。")}), null), new SettingDeviceGroupUiState(SettingDeviceGroupKey.PRINTER_LABEL, "Label printer", null, "+ 添加打印机", EmptyList.INSTANCE, "No label printers")}), true, null);
        // CollectionsKt.listOf with one element gives a single-row page whose only action is
        // OPEN_CASH_DRAWER.
        CashDrawerSettingPageUiState cashDrawerSettingPageUiState = new CashDrawerSettingPageUiState("钱箱", CollectionsKt.listOf(new SettingRowUiState("开钱箱", null, null, null, SettingStatusTone.NORMAL, null, false, true, false, null, SettingRowAction.OPEN_CASH_DRAWER)));
        // This reuses the DeviceListSettingPageUiState type used for printers, with one card in
        // each of two groups. Both cards are passed SUCCESS with the text "Enabled", so this page
        // previews no warning state.
        DeviceListSettingPageUiState deviceListSettingPageUiState2 = new DeviceListSettingPageUiState("支付终端", ArraysKt.asList(new SettingDeviceGroupUiState[]{new SettingDeviceGroupUiState(SettingDeviceGroupKey.PAYMENT_EDC, "EDC", null, "+ Add EDC", CollectionsKt.listOf(new SettingDeviceCardUiState(2001L, "Front desk EDC", false, true, "Enabled", SettingStatusTone.SUCCESS, "API: https://api.payment.local/v1/sync | Terminal: T-839212")), null), new SettingDeviceGroupUiState(SettingDeviceGroupKey.PAYMENT_SMART_SCAN, "Smart Scan Terminal", null, "+ Add terminal", CollectionsKt.listOf(new SettingDeviceCardUiState(2002L, "Front desk scan box", false, true, "Enabled", SettingStatusTone.SUCCESS, "Serial: COM3 | Terminal: S-10029")), null)}), true, null);
        // These three explanatory lines are not shown on their own. They become the body of the
        // SettingInfoNoticeUiState built inside the next statement.
        List listOf = ArraysKt.asList(new String[]{"常规点餐：包含菜品名称、点餐数量、总计金额与应付金额的明细核对信息。", "会员信息：在查阅会员时，客显屏将同步展示脱敏处理后的会员手机号、会员卡号等核心身份。", "扫码支付：当顾客选择扫码支付时，屏幕将自动全屏或居中放大展示付款二维码以提升扫码效率。"});
        // The arguments are positional. The printer page and the payment terminal page have the
        // same type, sitting sixth and eighth, so swapping them would still compile but show each
        // page's content under the other's title. Of the three display modes, only the first
        // (combined content) is passed true. Among the About rows, only SN and the update check
        // carry actions. The last two pages are placeholders sharing the same notice text, and the
        // final argument is null.
        SettingScreenUiState settingScreenUiState = new SettingScreenUiState(settingNavigationItems, generalSettingPageUiState, businessSettingPageUiState, kdsSettingPageUiState, settingShopDevicePageUiState, deviceListSettingPageUiState, cashDrawerSettingPageUiState, deviceListSettingPageUiState2, new CustomerDisplaySettingPageUiState("客显屏", ArraysKt.asList(new SettingDisplayModeUiState[]{new SettingDisplayModeUiState(SettingScreenConfig.CUSTOMER_DISPLAY_COMBINED_CONTENT, "菜品信息 + 点餐内容 (同屏)", "适用于大尺寸客显屏", true), new SettingDisplayModeUiState(SettingScreenConfig.CUSTOMER_DISPLAY_AD_ONLY, "仅广告", "副屏空闲时展示欢迎页或广告。", false), new SettingDisplayModeUiState(SettingScreenConfig.CUSTOMER_DISPLAY_ORDER_ONLY, "仅点餐内容", "适用于小尺寸客显屏", false)}), new SettingInfoNoticeUiState("客显屏内容说明", listOf)), new AboutSettingPageUiState("关于", ArraysKt.asList(new SettingRowUiState[]{new SettingRowUiState("型号", null, "FH15611-D", null, SettingStatusTone.NORMAL, null, false, true, false, null, null), new SettingRowUiState("SN", null, "POS20250421", null, SettingStatusTone.NORMAL, null, false, true, false, null, SettingRowAction.TAP_ABOUT_DEVICE_SN), new SettingRowUiState("WLAN", null, "00:1A:2B:3C:4D:5E", null, SettingStatusTone.NORMAL, null, false, true, false, null, null), new SettingRowUiState("蓝牙", null, "00:1A:2B:3C:4D:5F", null, SettingStatusTone.NORMAL, null, false, true, false, null, null), new SettingRowUiState("IP", null, "192.168.1.100", null, SettingStatusTone.NORMAL, null, false, true, false, null, null), new SettingRowUiState("应用版本", null, "POS V1.0.1.48", null, SettingStatusTone.NORMAL, null, false, true, false, null, null), new SettingRowUiState("固件版本", null, "V2.1.0_20250101", null, SettingStatusTone.NORMAL, null, false, true, false, null, null), new SettingRowUiState("检查更新", null, null, null, SettingStatusTone.NORMAL, null, false, true, false, null, SettingRowAction.CHECK_APP_UPDATE)})), new PlaceholderSettingPageUiState("电子秤", "暂未提供设计。"), new PlaceholderSettingPageUiState("读卡器", "暂未提供设计。"), null);
        // The field is assigned only after every page object above has been built without
        // throwing. If any constructor failed, class initialization would fail and the field would
        // never be set.
        previewSettingScreenUiState = settingScreenUiState;
    }
}
