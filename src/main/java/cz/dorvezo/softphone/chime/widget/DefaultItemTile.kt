/*
 * Tile whose icon container and icon are sized together. The container gets a square size, the
 * icon half that width, and a height scaled from the icon's width. The size first comes from the
 * tileIconSize attribute in init and can later be replaced through adjustItem, which picks a
 * dimension resource by tile type.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeDefaultTileBinding

class DefaultItemTile @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val DEFAULT_SIZE = 11f

        /**
         * Height of the icon relative to its width
         */
        private const val HEIGHT_FACTOR = 1.1555f

        /**
         * Width of the icon relative to the icon layout width
         */
        private const val WIDTH_FACTOR = 0.5f
    }

    /**
     * Only SMALL and LARGE have their own size resources; MEDIUM and XLARGE both fall to the
     * medium size in getDimension.
     */
    enum class TileType {
        SMALL, MEDIUM, LARGE, XLARGE
    }

    private val chimeDefaultTileBinding =
        ChimeDefaultTileBinding.inflate(LayoutInflater.from(context), this)
    private var isSmallTile: Boolean = false

    init {
        context.obtainStyledAttributes(attrs, R.styleable.DefaultItemTile).apply {
            isSmallTile = getBoolean(R.styleable.DefaultItemTile_isSmallTile, false)
            getDimensionPixelSize(R.styleable.DefaultItemTile_tileIconSize, -2)
                .apply { // WRAP_CONTENT = -2
                    // The same value is used for width and height, so the container is square.
                    setLayoutDimensions(this, this)
                }
            recycle()
        }
    }

    /**
     * @brief Get matching layout dimensions from resources according to the type
     */
    private fun getDimension(
        type: TileType, largeResourceId: Int,
        mediumResourceId: Int,
        smallResourceId: Int
    ) = AndroidUtil.getDimension(
        when (type) {
            TileType.LARGE -> largeResourceId
            TileType.SMALL -> smallResourceId
            else -> mediumResourceId
        }
    )

    /**
     * @brief Adjusts the layout dimensions of the icon layout and icon
     */
    fun adjustItem(type: TileType) {
        getDimension(
            type,
            R.dimen.chime_meeting_large_tile_icon_size,
            R.dimen.chime_meeting_medium_tile_icon_size,
            R.dimen.chime_meeting_small_tile_icon_size
        ).apply {
            setLayoutDimensions(this, this)
        }
    }

    /**
     * @brief Sets the layout dimensions for the icon layout and icon
     */
    private fun setLayoutDimensions(width: Int, height: Int) {
        // Example: a width of 100 gives a 100 by 100 container and an icon 50 wide and 57 tall,
        // since 50 times 1.1555 is 57.775 and toInt truncates. With the default -2, the icon gets
        // -1 on both sides, which is the value of MATCH_PARENT.
        chimeDefaultTileBinding.tileIconLayout.layoutParams.apply {
            (this as RelativeLayout.LayoutParams).apply {
                this.width = width
                this.height = height
                // Reassigning the params is what triggers a relayout; the cast above requires the
                // container to sit inside a RelativeLayout.
                chimeDefaultTileBinding.tileIconLayout.layoutParams = this
            }
        }

        chimeDefaultTileBinding.tileIconView.layoutParams.apply {
            this.width = (width * WIDTH_FACTOR).toInt()
            // The height comes from the icon's already scaled width, not from the container
            // height.
            this.height = (this.width * HEIGHT_FACTOR).toInt()
            chimeDefaultTileBinding.tileIconView.layoutParams = this
        }
    }
}
