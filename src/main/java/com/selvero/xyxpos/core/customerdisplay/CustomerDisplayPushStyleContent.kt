/*
 * Builds the push-style customer display screens as view trees in code, scaling every size and
 * text size from a 1280x720 design through designScale. createOrderContent reads the payload and
 * the cached shop info and returns a header row above a two-card body: an order card with
 * scrollable item lines and a footer total, and a table card with table, guest and remark text.
 * createSplitBusinessContent places two panels built elsewhere side by side. The class keeps the
 * last header logo view and three sibling content builders made from the same viewport, and
 * clear() cancels Glide loads on all four logo views and drops the references.
 */
package com.selvero.xyxpos.core.customerdisplay

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.ordersystem.advertisement.R

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 会客屏“推送”风格的业务内容层：
 * - 点餐页
 * - 结算页
 * - 扫码结果页
 * - 用餐完成页
 */
internal class CustomerDisplayPushStyleContent(
    private val context: Context,
    viewport: CustomerDisplayViewport,
    private val onQrRequested: () -> Unit
) {
    /**
     * Built with the same context and viewport as this class; within this class it is only read by
     * clear(), which releases its shopLogoView.
     */
    private val settlementContent = CustomerDisplaySettlementContent(
        context = context,
        viewport = viewport
    )
    private val orderResultContent = CustomerDisplayOrderResultContent(
        context = context,
        viewport = viewport
    )
    private val orderCompletionContent = CustomerDisplayOrderCompletionContent(
        context = context,
        viewport = viewport
    )

    // 以 1280x720 设计稿为基准等比缩放，最小 0.1
    private val designScale = min(viewport.widthPixels / 1_280f, viewport.heightPixels / 720f)
        .coerceAtLeast(0.1f)
    /**
     * Applied only to text sizes in textView(), on top of designScale; dp() ignores it, so a
     * larger system font grows text but not padding or boxes.
     */
    private val systemFontScale = viewport.systemFontScale
    /**
     * Holds the logo view from the most recent createOrderContent call; each call overwrites it,
     * so clear() only reaches the latest header logo.
     */
    private var shopLogoView: AppCompatImageView? = null

    /**
     * Returns a vertical root: a 76 dp header with shop logo and name, then a body that takes the
     * rest of the height through weight 1. The body holds the order card and the table card, both
     * driven only by the payload. Each call builds new views and replaces shopLogoView.
     */
    fun createOrderContent(payload: CustomerDisplayPayload): LinearLayout {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.TRANSPARENT)
        }
        val shopInfo = ShopInfoManager.peekShopInfo()
        // Falls back to the fixed name when there is no cached shop info or its name is blank.
        val shopName = shopInfo?.name.orEmpty().ifBlank { "LuckyPOS" }
        // Empty when no shop info is cached, which skips the Glide load below and leaves the
        // placeholder drawable in place.
        val logoAddress = shopInfo
            ?.let { PosNetworkConfig.resolveImageUrl(it.logo) }
            .orEmpty()

        root.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(16), dp(16), dp(12))
                addView(
                    AppCompatImageView(context).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setImageResource(R.drawable.core_customer_display_shop_placeholder)
                        // Keeps a reference so clear() can cancel the Glide request for this view
                        // later.
                        shopLogoView = this
                    },
                    LinearLayout.LayoutParams(dp(48), dp(48))
                )
                // The remote logo is requested only for a non-blank address; placeholder and error
                // both reuse the local drawable, so a failed load looks the same as no logo.
                if (logoAddress.isNotBlank()) {
                    Glide.with(shopLogoView!!)
                        .load(logoAddress)
                        .apply(
                            RequestOptions()
                                .circleCrop()
                                .placeholder(R.drawable.core_customer_display_shop_placeholder)
                                .error(R.drawable.core_customer_display_shop_placeholder)
                                .dontAnimate()
                        )
                        .into(shopLogoView!!)
                }
                // Fixed 8 dp gap between the logo and the shop name.
                addView(
                    View(context),
                    LinearLayout.LayoutParams(dp(8), 1)
                )
                // Zero width with weight 1 gives the name all remaining width, and maxLines 1 ends
                // a long name with an ellipsis.
                addView(
                    textView(
                        text = shopName,
                        sizeSp = 24f,
                        textColor = Color.WHITE,
                        maxLines = 1
                    ),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
            },
            linearMatchWidth(dp(76))
        )

        // Forced left-to-right so the order card always sits on the left and the table card on the
        // right; each card then gets the configuration's direction back so its own content can
        // mirror.
        val body = LinearLayout(root.context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            setPadding(dp(20), 0, dp(16), 0)
        }
        // Read from the configuration and not from body.layoutDirection, which was just forced to
        // LTR.
        val rootLayoutDirection = body.context.resources.configuration.layoutDirection

        // Stacks a 16 dp orange strip behind the content card; the card is inset 8 dp at left, top
        // and right, so an orange band shows along its top edge.
        val orderCard = FrameLayout(context).apply {
            addView(
                View(context).apply {
                    background = roundedSolid(PUSH_ORANGE, 10f)
                },
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    dp(16),
                    Gravity.TOP
                )
            )
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    // Two white stops then pale orange, so only the lower part of the card fades
                    // toward orange.
                    background = GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        intArrayOf(Color.WHITE, Color.WHITE, PALE_ORANGE)
                    ).apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 10f * designScale
                    }
                    setPadding(dp(32), dp(24), dp(24), 0)
                    addView(
                        textView(
                            text = payload.title.ifBlank {
                                context.getString(R.string.core_customer_display_current_order)
                            },
                            sizeSp = 24f,
                            textColor = DARK_TEXT,
                            maxLines = 1
                        ),
                        linearMatchWidth()
                    )
                    val itemsList = LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        // With no lines, one centered 96 dp placeholder text replaces the list,
                        // and the footer count reads zero.
                        if (payload.lines.isEmpty()) {
                            addView(
                                textView(
                                    text = context.getString(R.string.core_customer_display_no_items),
                                    sizeSp = 20f,
                                    textColor = MUTED_TEXT,
                                    gravity = Gravity.CENTER
                                ),
                                linearMatchWidth(dp(96))
                            )
                        } else {
                            // Each line becomes a block at least 60 dp tall: name (weight 1, up to
                            // two lines, 8 dp gap) and amount in one row, an optional remark row,
                            // then a divider.
                            payload.lines.forEach { line ->
                                addView(
                                    LinearLayout(context).apply {
                                        orientation = LinearLayout.VERTICAL
                                        minimumHeight = dp(60)
                                        addView(
                                            LinearLayout(context).apply {
                                                orientation = LinearLayout.HORIZONTAL
                                                gravity = Gravity.CENTER_VERTICAL
                                                setPadding(0, dp(10), 0, dp(8))
                                                addView(
                                                    LinearLayout(context).apply {
                                                        orientation = LinearLayout.VERTICAL
                                                        addView(
                                                            textView(
                                                                text = line.name,
                                                                sizeSp = 20f,
                                                                textColor = DARK_TEXT,
                                                                bold = true,
                                                                maxLines = 2
                                                            ),
                                                            linearMatchWidth()
                                                        )
                                                    },
                                                    LinearLayout.LayoutParams(
                                                        0,
                                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                                        1f
                                                    ).apply {
                                                        rightMargin = dp(8)
                                                    }
                                                )
                                                addView(
                                                    textView(
                                                        text = line.amount,
                                                        sizeSp = 20f,
                                                        textColor = DARK_TEXT,
                                                        bold = true,
                                                        gravity = Gravity.END,
                                                        maxLines = 1
                                                    )
                                                )
                                            },
                                            linearMatchWidth()
                                        )
                                        // The remark row appears only for a non-blank remark,
                                        // indented 17 dp with a 14 dp icon before a single
                                        // ellipsized line.
                                        if (line.remark.isNotBlank()) {
                                            addView(
                                                LinearLayout(context).apply {
                                                    orientation = LinearLayout.HORIZONTAL
                                                    gravity = Gravity.CENTER_VERTICAL
                                                    setPadding(dp(17), dp(0), dp(10), dp(10))
                                                    addView(
                                                        AppCompatImageView(context).apply {
                                                            setImageResource(R.drawable.restaurant_order_menu_remark_icon)
                                                        },
                                                        LinearLayout.LayoutParams(dp(14), dp(14)).apply {
                                                            rightMargin = dp(10)
                                                        }
                                                    )
                                                    addView(
                                                        textView(
                                                            text = line.remark,
                                                            sizeSp = 14f,
                                                            textColor = MUTED_TEXT,
                                                            maxLines = 1
                                                        ),
                                                        LinearLayout.LayoutParams(
                                                            0,
                                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                                            1f
                                                        )
                                                    )
                                                },
                                                linearMatchWidth()
                                            )
                                        }
                                    },
                                    linearMatchWidth()
                                )
                                // A divider follows every line, the last one included; its height
                                // of 1 is raw pixels, not scaled.
                                addView(
                                    View(context).apply {
                                        background = GradientDrawable().apply {
                                            shape = GradientDrawable.RECTANGLE
                                            setColor(DIVIDER_COLOR)
                                        }
                                    },
                                    linearMatchWidth(1)
                                )
                            }
                        }
                    }
                    // Height 0 with weight 1 lets the scroll area take the space between the title
                    // and the footer, so long orders scroll while the total stays visible;
                    // isFillViewport stretches a short list to that height.
                    addView(
                        ScrollView(context).apply {
                            isFillViewport = true
                            addView(
                                itemsList,
                                ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                            )
                        },
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            0,
                            1f
                        )
                    )
                    // A 10 dp row between the item list and the footer; designScale is handed to
                    // the divider view.
                    addView(
                        CustomerDisplayDashedDividerView(context, designScale),
                        linearMatchWidth(dp(10))
                    )
                    // Footer row: label at the start, a flexible spacer, the item count, then the
                    // total text at the end.
                    addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            addView(
                                textView(
                                    text = context.getString(R.string.core_customer_display_total),
                                    sizeSp = 24f,
                                    textColor = MUTED_TEXT,
                                    maxLines = 1
                                )
                            )
                            addView(
                                View(context),
                                LinearLayout.LayoutParams(0, 1, 1f)
                            )
                            // Sums the quantity of every line, so two lines with quantities 2 and
                            // 3 show a count of 5.
                            addView(
                                textView(
                                    text = payload.lines.sumOf { it.quantity }.toString(),
                                    sizeSp = 24f,
                                    textColor = MUTED_TEXT,
                                    maxLines = 1
                                ),
                                LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                ).apply {
                                    // marginEnd follows the layout direction, so the gap stays
                                    // between count and total when the card is mirrored.
                                    marginEnd = dp(24)
                                }
                            )
                            addView(
                                textView(
                                    text = payload.totalText.ifBlank { "--" },
                                    sizeSp = 24f,
                                    textColor = PUSH_ORANGE,
                                    gravity = Gravity.END,
                                    maxLines = 1
                                )
                            )
                        },
                        linearMatchWidth(dp(68))
                    )
                },
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ).apply {
                    setMargins(dp(8), dp(8), dp(8), 0)
                }
            )
            // Without this the card would inherit the forced LTR of body; it restores the
            // configuration's direction for the card's own content.
            layoutDirection = rootLayoutDirection
        }

        // Right-hand card, centered horizontally, with a soft orange to white gradient; it shows
        // table title, an optional secondary title, guest count and remark in that order.
        val rightTableCard = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(SOFT_ORANGE, Color.WHITE)
            ).apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 10f * designScale
            }
            setPadding(dp(20), dp(48), dp(20), dp(20))

            // Working copies of the payload fields; the branch below may swap in title and
            // subtitle when there is no table name.
            var tableTitle = payload.tableName
            var peopleText = payload.guestCountText
            var secondaryTitle = payload.title
            // Uses message if present; otherwise subtitle, but only when a table name exists,
            // because without a table name the subtitle is shown as the secondary title instead.
            var remark = payload.message.ifBlank {
                payload.subtitle.takeIf { payload.tableName.isNotBlank() }.orEmpty()
            }
            // 没有桌名时用标题作主标题，副标题改为显示 subtitle
            if (tableTitle.isBlank()) {
                // For example a blank table name with title "Takeaway" and subtitle "No. 12" gives
                // main text "Takeaway", secondary "No. 12", and a remark taken from message only.
                tableTitle = payload.title
                secondaryTitle = payload.subtitle
            }

            addView(
                textView(
                    text = tableTitle,
                    sizeSp = 32f,
                    textColor = Color.BLACK,
                    bold = true,
                    gravity = Gravity.CENTER,
                    maxLines = 2
                ),
                linearMatchWidth()
            )
            // The secondary line is skipped when blank or equal to the main title, so a title that
            // matches the table name is not shown twice.
            if (secondaryTitle.isNotBlank() && secondaryTitle != tableTitle) {
                addView(
                    textView(
                        text = secondaryTitle,
                        sizeSp = 24f,
                        textColor = Color.BLACK,
                        gravity = Gravity.CENTER,
                        maxLines = 2
                    ),
                    linearMatchWidth()
                )
            }
            // The guest text is inserted into a localized format string and shown only when
            // non-blank.
            if (peopleText.isNotBlank()) {
                addView(
                    textView(
                        text = context.getString(R.string.core_customer_display_guests_count, peopleText),
                        sizeSp = 20f,
                        textColor = MUTED_TEXT,
                        gravity = Gravity.CENTER,
                        maxLines = 1
                    ),
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = dp(12)
                    }
                )
            }
            // The remark is a rounded, padded box up to four lines tall, placed 24 dp below the
            // text above it.
            if (remark.isNotBlank()) {
                addView(
                    textView(
                        text = remark,
                        sizeSp = 20f,
                        textColor = Color.BLACK,
                        gravity = Gravity.CENTER,
                        maxLines = 4
                    ).apply {
                        // Corner radius 10 is in design units, so it scales with designScale like
                        // the rest of the card.
                        background = roundedSolid(REMARK_BACKGROUND, 10f)
                        setPadding(dp(16), dp(10), dp(16), dp(10))
                    },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = dp(24)
                    }
                )
            }
            layoutDirection = rootLayoutDirection
        }

        // Weights 61 and 35 share the width left after padding and the 16 dp gap; with 960 px
        // left, the order card gets 610 px and the table card 350 px.
        body.addView(orderCard, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 61f))
        body.addView(
            View(body.context),
            LinearLayout.LayoutParams(dp(16), 1)
        )
        body.addView(rightTableCard, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 35f))
        // Width -1 is MATCH_PARENT; height 0 with weight 1 makes the body fill everything below
        // the 76 dp header.
        root.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
        return root
    }

    /**
     * Places two panels built by the caller in a 38 dp padded row, splitting the width 56:44; the
     * right panel gets equal top and bottom margins from rightVerticalMarginDp, scaled by dp(), so
     * it can sit shorter than the left one.
     */
    fun createSplitBusinessContent(
        leftPanel: LinearLayout,
        rightPanel: LinearLayout,
        rightVerticalMarginDp: Int
    ): LinearLayout {
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            // Forced LTR so the left panel stays on the left; both panels get the configuration's
            // direction back below.
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            setPadding(dp(38), dp(38), dp(38), dp(38))
        }
        // Read from the configuration, since the container itself was just forced to LTR.
        val contentLayoutDirection = container.context.resources.configuration.layoutDirection
        leftPanel.layoutDirection = contentLayoutDirection
        container.addView(leftPanel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 56f))
        rightPanel.layoutDirection = contentLayoutDirection
        container.addView(
            rightPanel,
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 44f).apply {
                // dp(0) stays 0, so passing 0 makes the right panel as tall as the left one.
                topMargin = dp(rightVerticalMarginDp)
                bottomMargin = dp(rightVerticalMarginDp)
            }
        )
        return container
    }

    /**
     * Cancels any pending or finished Glide load on this class's logo view and on the logo views
     * of the three sibling builders, then drops each reference. Every Glide call sits in
     * runCatching, so an exception on one view still lets the rest be cleared and nulled.
     */
    fun clear() {
        shopLogoView?.let { logoView ->
            runCatching { Glide.with(logoView).clear(logoView) }
        }
        shopLogoView = null
        settlementContent.shopLogoView?.let { logoView ->
            runCatching { Glide.with(logoView).clear(logoView) }
        }
        settlementContent.shopLogoView = null
        orderResultContent.shopLogoView?.let { logoView ->
            runCatching { Glide.with(logoView).clear(logoView) }
        }
        orderResultContent.shopLogoView = null
        orderCompletionContent.shopLogoView?.let { logoView ->
            runCatching { Glide.with(logoView).clear(logoView) }
        }
        orderCompletionContent.shopLogoView = null
    }

    /**
     * Scales a design-unit size to pixels. At designScale 0.8, dp(16) is 12.8, rounded to 13, and
     * dp(1) is 0.8, rounded to 1. Zero stays zero, and any other value, negatives included, gives
     * at least 1 so thin spacers never vanish. designScale is the smaller of width/1280 and
     * height/720, so a 1024x600 screen gives min(0.8, 0.833) = 0.8 and the whole design fits.
     */
    private fun dp(value: Int): Int {
        return if (value == 0) 0 else (value * designScale).roundToInt().coerceAtLeast(1)
    }

    /**
     * Builds the eight radii GradientDrawable expects as x/y pairs for top-left, top-right,
     * bottom-right and bottom-left. The left side rounds the top-left and bottom-left corners, the
     * right side the other two, each 20 design units scaled by designScale.
     */
    private fun panelCornerRadii(leftSide: Boolean): FloatArray {
        val cornerRadius = 20f * designScale
        return if (leftSide) {
            floatArrayOf(
                cornerRadius,
                cornerRadius,
                0f,
                0f,
                0f,
                0f,
                cornerRadius,
                cornerRadius
            )
        } else {
            floatArrayOf(
                0f,
                0f,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                0f,
                0f
            )
        }
    }

    /**
     * The height is raw pixels; callers pass dp() values, 1 for hairlines, or the WRAP_CONTENT
     * default.
     */
    private fun linearMatchWidth(
        heightPx: Int = LinearLayout.LayoutParams.WRAP_CONTENT
    ): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightPx)
    }

    /**
     * The radius is in design units; at designScale 0.8 a radius of 10 becomes 8 px.
     */
    private fun roundedSolid(color: Int, radiusDp: Float): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            cornerRadius = radiusDp * designScale
        }
    }

    /**
     * Builds every text in these screens. The size is set in raw pixels as sizeSp * designScale *
     * systemFontScale, so 24 at scale 1.5 and font scale 1.0 gives 36 px; using pixel units keeps
     * Android from applying its own density and font scaling a second time.
     */
    private fun textView(
        text: String,
        sizeSp: Float,
        textColor: Int,
        bold: Boolean = false,
        gravity: Int = Gravity.START or Gravity.CENTER_VERTICAL,
        maxLines: Int = Int.MAX_VALUE
    ): TextView {
        return TextView(context).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeSp * designScale * systemFontScale)
            setTextColor(textColor)
            this.gravity = gravity
            // Turning off font padding makes the text box hug the glyphs, so the dp paddings
            // around it match the design spacing.
            includeFontPadding = false
            this.maxLines = maxLines
            // An end ellipsis is set only for single-line texts.
            if (maxLines == 1) {
                ellipsize = TextUtils.TruncateAt.END
            }
            if (bold) {
                // Passing the current typeface keeps its family and only adds bold.
                setTypeface(typeface, Typeface.BOLD)
            }
        }
    }

    /**
     * Opaque ARGB colors shared by the layouts above; Color.rgb fixes alpha at 255.
     */
    companion object {
        val PUSH_ORANGE = Color.rgb(255, 92, 0)
        val PALE_ORANGE = Color.rgb(255, 237, 208)
        val SOFT_ORANGE = Color.rgb(252, 234, 213)
        val REMARK_BACKGROUND = Color.rgb(253, 238, 223)
        val PANEL_BLACK = Color.rgb(31, 31, 31)
        val DARK_TEXT = Color.rgb(25, 25, 28)
        val MUTED_TEXT = Color.rgb(130, 132, 135)
        val SUBTLE_TEXT = Color.rgb(153, 153, 153)
        val LIGHT_TEXT = Color.rgb(205, 205, 205)
        val DIVIDER_COLOR = Color.rgb(228, 228, 228)
        val FAILURE_RED = Color.rgb(220, 57, 57)
    }
}
