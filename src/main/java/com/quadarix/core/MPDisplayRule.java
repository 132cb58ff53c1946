package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

/**
 * MPDisplayRule
 *
 * Each property is resolved from the rule's own values first, then from its base rule,
 * and finally from its parent rule.
 */
public class MPDisplayRule implements IDisplayRule {
    /**
     * Package-private shorthand for a rule with no parent: the empty WeakReference makes
     * hasParentRule() false, so lookups stop at the base rule.
     */
    MPDisplayRule(MPImmutableDisplayRule baseRule) {
        this(baseRule, new WeakReference<MPDisplayRule>(null));
    }

    /**
     * One monitor shared by all instances. It guards iconPath and pendingIconListener across
     * icon-load callbacks and getIconAsync(), and it serialises refreshIcon() calls from every
     * rule.
     */
    private static final Object lock = new Object();

    private String id;

    private MPImmutableDisplayRule baseRule = new MPImmutableDisplayRule();
    private MPImmutableDisplayRule ownRule = new MPImmutableDisplayRule();
    private WeakReference<MPDisplayRule> parentReference;
    private String iconPath = "";
    private String model2DPath = "";

    /**
     * Builds a rule over an immutable base rule. The id comes from the base rule and the icon
     * source from the resolved icon URL, which may fall back to the parent. If no URL resolves
     * anywhere, the IconSource holds a null url and refreshIcon() loads nothing.
     */
    MPDisplayRule(MPImmutableDisplayRule baseRule, WeakReference<MPDisplayRule> parentReference) {
        this.baseRule = baseRule;
        this.parentReference = parentReference;
        this.id = baseRule.getRuleId();

        iconSource = new IconSource(getIconUrl());
        refreshIcon();

        loadModel2D();
    }

    /**
     * Runs the full base-rule constructor first and then replaces the id. Icon and 2D model
     * loading have therefore already started under the base rule's values, which the new id does
     * not affect.
     */
    MPDisplayRule(MPImmutableDisplayRule baseRule, String id, final WeakReference<MPDisplayRule> parent) {
        this(baseRule, parent);
        this.id = id;
    }

    /**
     * Public constructor with no base rule. baseRule stays an empty MPImmutableDisplayRule, so
     * every lookup falls from the rule's own values straight to the parent. An icon from
     * options.iconRule takes precedence; the URL-based source is created only when the options
     * supplied none.
     */
    public MPDisplayRule(String id, WeakReference<MPDisplayRule> parentReference, MPDisplayRuleOptions options) {
        this.id = id;
        this.parentReference = parentReference;
        if (options != null) {
            applyOptions(options);
        }
        // iconSource is non-null here only if applyOptions set it from options.iconRule. Otherwise
        // the icon is resolved from the URL chain so that a parent's icon is still loaded.
        if (iconSource == null) {
            iconSource = new IconSource(getIconUrl());
            refreshIcon();
        }
        loadModel2D();
    }

    public MPDisplayRule(String id, MPDisplayRuleOptions options) {
        this(id, new WeakReference<MPDisplayRule>(null), options);
    }

    public MPDisplayRule(String id, WeakReference<MPDisplayRule> parentReference) {
        this(id, parentReference, null);
    }

    public MPDisplayRule(String id) {
        this(id, new WeakReference<MPDisplayRule>(null), null);
    }

    /**
     * Describes where an icon comes from. The constructors fill exactly one of bitmap, url,
     * resourceId or drawable. The int constructors always box tintColor, so resource and drawable
     * sources never carry a null tint. refreshIcon() checks the fields in the order bitmap, url,
     * resourceId, drawable.
     */
    static class IconSource {
        Bitmap bitmap;
        String url;
        Integer resourceId;
        Drawable drawable;
        Integer tintColor;

        IconSource(String url) {
            this.url = url;
        }

        IconSource(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        IconSource(int resourceId, int tintColor) {
            this.resourceId = resourceId;
            this.tintColor = tintColor;
        }

        IconSource(Drawable drawable, int tintColor) {
            this.drawable = drawable;
            this.tintColor = tintColor;
        }
    }

    private IconSource iconSource;

    /**
     * Only Boolean.FALSE fails. A null expression passes silently, so a condition that evaluates
     * to null never raises an AssertionError from here.
     */
    private void checkCondition(Boolean exp, String errorMessage) throws AssertionError {
        if (Boolean.FALSE.equals(exp)) {
            throw new AssertionError(errorMessage);
        }
    }

    /**
     * Drops the alpha byte and renders the low 24 bits as six upper-case hex digits. For example
     * 0x80FF0000 becomes "#FF0000", so any transparency in an int color is lost.
     */
    private static String formatHexColor(int intColor) {
        return String.format("#%06X", (0xFFFFFF & intColor));
    }

    private OnResultAndDataReadyListener<Bitmap> pendingIconListener;

    /**
     * Called by BitmapCache when an icon finishes loading. On success it records the cached path.
     * A listener that arrived before loading finished is served now, even after a failure; in that
     * case iconPath may still be empty and the listener is parked again. The field is then
     * cleared, which also drops that newly parked listener.
     */
    private final UnpackCallback iconLoadCallback = (path, err) -> {
        synchronized (lock) {
            if (err == null) {
                iconPath = path;
            }
            if (pendingIconListener != null) {
                // getIconAsync re-enters the same monitor. Java locks are reentrant, so this call
                // does not deadlock while it is still inside synchronized (lock).
                getIconAsync(pendingIconListener);
                pendingIconListener = null;
            }
        }
    };

    /**
     * Starts loading the resolved 2D model only when a non-empty model URI exists and both the
     * width and the height in meters are positive. Otherwise nothing is loaded and model2DPath
     * keeps its previous value.
     */
    private void loadModel2D() {
        if (getModel2DModel() != null && !getModel2DModel().isEmpty()) {
            final UnpackCallback model2dLoadCallback = (fileName, err) -> {
                if (err == null) {
                    this.model2DPath = fileName;
                }
            };
            // If either dimension resolves to null, nothing is loaded.
            Double heightMeters = getModel2DHeightMeters();
            Double widthMeters = getModel2DWidthMeters();
            double scaleFactor = 1.0;

            if (heightMeters != null && widthMeters != null && heightMeters > 0 && widthMeters > 0) {
                // The aspect ratio is width over height. For example, a model 4 m wide and 2 m
                // tall gives a scaleFactor of 2.0.
                scaleFactor = widthMeters / heightMeters;
                BitmapCache.getInstance().requestSizedIcon(getModel2DModel(), scaleFactor, model2dLoadCallback, widthMeters, heightMeters);
            }
        }
    }

    /**
     * The parent is weakly held. Once it has been collected, this returns false and every property
     * lookup ends at the base rule.
     */
    private boolean hasParentRule() {
        return this.parentReference.get() != null;
    }

    /**
     * Each check converts a NullPointerException from unboxing a null property into one with a
     * specific message. validateAll() then treats it as a validation failure.
     */
    private void validateModel2D() {
        try {
            // The null-pointer catch here swallows the case where the model URI is null. A null
            // model therefore passes this check; only a non-null empty URI fails it.
            checkCondition(getModel2DModel() != null == !getModel2DModel().isEmpty(), "2D model URI is empty");
        } catch (NullPointerException ignore) { }

        // A set model needs a resolved visibility; hidden models and rules without a model pass.
        if (getModel2DModel() != null && isModel2DVisible() == null) {
            throw new NullPointerException("2D model visibility is null");
        }
        try {
            checkCondition(getModel2DZoomFrom() <= getModel2DZoomTo(),
                    "2D model ZoomFrom is larger than ZoomTo:" + getModel2DZoomFrom() + ">" + getModel2DZoomTo());
        } catch (NullPointerException e) {
            throw new NullPointerException("Zoom values are null");
        }
        try {
            checkCondition(getModel2DModel() == null || getModel2DWidthMeters() >= 0,
                    "2D model has been set but WidthMeters is 0 or negative: " + getModel2DWidthMeters());
        } catch (NullPointerException e) {
            throw new NullPointerException("2D model width is null");
        }
        try {
            checkCondition(getModel2DModel() == null || getModel2DHeightMeters() >= 0,
                    "2D model has been set but HeightMeters is 0 or negative: " + getModel2DHeightMeters());
        } catch (NullPointerException e) {
            throw new NullPointerException("2D model height is null");
        }
    }

    /**
     * Covers the general zoom range, the label zoom range, the id, icon presence, label width and
     * icon dimensions. Every range must satisfy from <= to, and a null bound on either side is
     * reported as a failure.
     */
    private void validateZoomAndIcon() {
        try {
            checkCondition(getZoomFrom() <= getZoomTo(),
                    "ZoomFrom is larger than ZoomTo: " + getZoomFrom() + ">" + getZoomTo());
        } catch (NullPointerException e) {
            throw new NullPointerException("Zoom values are null");
        }

        try {
            checkCondition(getLabelZoomFrom() <= getLabelZoomTo(),
                    "LabelZoomFrom is larger than LabelZoomTo: " + getLabelZoomFrom() + ">" + getLabelZoomTo());
        } catch (NullPointerException e) {
            throw new NullPointerException("Label zoom values are null");
        }
        try {
            checkCondition(!getId().isEmpty(), "ID is invalid");
        } catch (NullPointerException e) {
            throw new NullPointerException("ID is null");
        }
        try {
            // This fails only when the icon URL is null, no icon source exists and visibility
            // resolves to false. A null visibility throws a NullPointerException before
            // checkCondition is reached.
            checkCondition(getIconUrl() != null || iconSource != null || isIconVisible(),
                    "Icon is visible but no icon has been set");
        } catch (NullPointerException e) {
            throw new NullPointerException("Icon visibility is null");
        }
        try {
            checkCondition(getLabelMaxWidth() >= 0, "LabelMaxWidth is negative: " + getLabelMaxWidth());
        } catch (NullPointerException e) {
            throw new NullPointerException("Label max width is null");
        }
        try {
            // Icon dimensions are checked only once an icon has been loaded, meaning iconPath is
            // non-empty. Icon sizes are converted from dp to px through getIconHeight() and
            // getIconWidth() before the comparison.
            checkCondition(iconPath == null || iconPath.isEmpty() || getIconHeight() >= 0,
                    "Icon is set but IconHeight is 0 or negative: " + getIconHeight());
        } catch (NullPointerException e) {
            throw new NullPointerException("Icon height is null");
        }
        try {
            checkCondition(iconPath == null || iconPath.isEmpty() || getIconWidth() >= 0,
                    "Icon is set but IconWidth is 0 or negative: " + getIconWidth());
        } catch (NullPointerException e) {
            throw new NullPointerException("Icon width is null");
        }
    }

    private void validateExtrusion() {
        try {
            checkCondition(getExtrusionZoomFrom() <= getExtrusionZoomTo(),
                    "Extrusion's ZoomFrom is larger than ZoomTo:" + getExtrusionZoomFrom() + ">" + getExtrusionZoomTo());
        } catch (NullPointerException e) {
            throw new NullPointerException("Extrusion zoom values are null");
        }

        // Color.parseColor throws IllegalArgumentException for strings it cannot parse and a
        // NullPointerException for null. Each case is turned into the matching validation failure.
        try {
            Color.parseColor(getExtrusionColor());
        } catch (final IllegalArgumentException e) {
            checkCondition(false, "Extrusion's color is not a valid color:" + getExtrusionColor());
        } catch (NullPointerException e) {
            throw new NullPointerException("Extrusion color is null");
        }

        try {
            checkCondition(0f <= getExtrusionHeight(), "Extrusion height is  negative:" + getExtrusionHeight());
        } catch (NullPointerException e) {
            throw new NullPointerException("Extrusion height is null");
        }
    }

    private void validatePolygon() {
        try {
            checkCondition(getPolygonZoomFrom() <= getPolygonZoomTo(),
                    "Polygon's ZoomFrom is larger than ZoomTo:" + getPolygonZoomFrom() + ">" + getPolygonZoomTo());
        } catch (NullPointerException e) {
            throw new NullPointerException("Polygon zoom values are null");
        }

        try {
            checkCondition(0f <= getPolygonStrokeWidth(), "Polygon's StrokeWidth is negative:" + getPolygonStrokeWidth());
        } catch (NullPointerException e) {
            throw new NullPointerException("Polygon stroke width is null");
        }

        try {
            Color.parseColor(getPolygonFillColor());
        } catch (final IllegalArgumentException e) {
            checkCondition(false, "Polygon's FillColor is not a valid color:" + getPolygonFillColor());
        } catch (NullPointerException e) {
            throw new NullPointerException("Polygon fill color is null");
        }

        try {
            Color.parseColor(getPolygonStrokeColor());
        } catch (final IllegalArgumentException e) {
            checkCondition(false, "Polygon's StrokeColor is not a valid color:" + getPolygonStrokeColor());
        } catch (NullPointerException e) {
            throw new NullPointerException("Polygon stroke color is null");
        }

        try {
            // Opacity must lie in the closed range [0, 1]. For example, 0 and 1 pass, and 1.01
            // fails.
            checkCondition(0 <= getPolygonFillOpacity() && 1 >= getPolygonFillOpacity(),
                    "Polygon's FillOpacity is outside bounds 0>=i>=1:" + getPolygonFillOpacity());
        } catch (NullPointerException e) {
            throw new NullPointerException("Polygon fill opacity is null");
        }

        try {
            checkCondition(0 <= getPolygonStrokeOpacity() && 1 >= getPolygonStrokeOpacity(),
                    "Polygon's StrokeOpacity is outside bounds 0>=i>=1:" + getPolygonStrokeOpacity());
        } catch (NullPointerException e) {
            throw new NullPointerException("Polygon stroke opacity is null");
        }
    }

    /**
     * Runs every validator in a fixed order and stops at the first failure. In developer mode a
     * failure is rethrown as an IllegalStateException naming the rule id; otherwise it returns
     * false. The setters ignore the returned value, so outside developer mode an invalid value is
     * still stored.
     */
    private boolean validateAll() {
        try {
            validateZoomAndIcon();
            validatePolygon();
            validateWall();
            validateExtrusion();
            validateModel2D();
        } catch (NullPointerException | AssertionError iex) {
            if (MPDebugLog.isDeveloperMode()) {
                throw new IllegalStateException("Validation failed for display rule " + getId() + ": " + iex.getMessage());
            } else {
                return false;
            }
        }
        return true;
    }

    private void validateWall() {
        try {
            checkCondition(getWallZoomFrom() <= getWallZoomTo(),
                    "Wall's ZoomFrom is larger than ZoomTo:" + getWallZoomFrom() + ">" + getWallZoomTo());
        } catch (NullPointerException e) {
            throw new NullPointerException("Wall zoom values are null");
        }

        try {
            Color.parseColor(getWallColor());
        } catch (final IllegalArgumentException e) {
            checkCondition(false, "Wall's color is not a valid color:" + getWallColor());
        } catch (NullPointerException e) {
            throw new NullPointerException("Wall color is null");
        }

        try {
            checkCondition(0f <= getWallHeight(), "Wall height is  negative:" + getWallHeight());
        } catch (NullPointerException e) {
            throw new NullPointerException("Wall height is null");
        }
    }

    /**
     * Replaces the fallback chain. Lookups that reach the parent level resolve against the new
     * parent from then on. Icons and models that are already loaded are not refreshed.
     */
    void setParentReference(final WeakReference<MPDisplayRule> parent) {
        parentReference = parent;
    }

    /**
     * Merges options.build() into the rule's own values, keeping the other own values. An icon
     * rule in the options replaces the current icon source and reloads it.
     */
    public void applyOptions(MPDisplayRuleOptions options) {
        MPImmutableDisplayRule oldDisplayRule = this.ownRule;
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(),
                oldDisplayRule).mergeFrom(options.build()).build();
        if (options.iconRule != null) {
            iconSource = options.iconRule;
            refreshIcon();
        }
        validateAll();
    }

    /**
     * The z-order shifts the zoom window: a positive zOrder raises the effective thresholds, and a
     * negative one is treated as 0. For example, at zoom 18 with zOrder 2, a rule with zoomFrom 17
     * sees 16 and hides the icon. A null bound or a null visibility throws a NullPointerException
     * through unboxing.
     */
    final boolean isIconVisibleAt(float zoomLevel, int zOrder) {
        zOrder = Math.max(0, zOrder);
        return zoomLevel - zOrder >= getZoomFrom() && zoomLevel - zOrder <= getZoomTo() && isIconVisible();
    }

    final boolean isLabelVisibleAt(float zoomLevel, int zOrder) {
        zOrder = Math.max(0, zOrder);
        return zoomLevel - zOrder >= getLabelZoomFrom() && zoomLevel - zOrder <= getLabelZoomTo() && isLabelVisible();
    }

    final boolean isPolygonVisibleAt(float zoomLevel, int zOrder) {
        zOrder = Math.max(0, zOrder);
        return zoomLevel - zOrder >= getPolygonZoomFrom() && zoomLevel - zOrder <= getPolygonZoomTo() && isPolygonVisible();
    }

    /**
     * Requires overall visibility and then either the label or the icon to be visible at this
     * zoom. Polygons, walls, extrusions and 2D models are not considered here.
     */
    final boolean isVisibleAt(float zoomLevel, int zOrder) {
        zOrder = Math.max(0, zOrder);
        return isVisible() && (isLabelVisibleAt(zoomLevel, zOrder) || isIconVisibleAt(zoomLevel, zOrder));
    }

    final boolean isModel2DVisibleAt(float zoomLevel, int zOrder) {
        zOrder = Math.max(0, zOrder);
        return isVisible() && zoomLevel - zOrder >= getModel2DZoomFrom() && zoomLevel - zOrder <= getModel2DZoomTo()
                && isModel2DVisible();
    }

    final boolean isWallVisibleAt(float zoomLevel, int zOrder) {
        zOrder = Math.max(0, zOrder);
        return isVisible() && zoomLevel - zOrder >= getWallZoomFrom() && zoomLevel - zOrder <= getWallZoomTo()
                && isWallVisible();
    }

    final boolean isExtrusionVisibleAt(float zoomLevel, int zOrder) {
        zOrder = Math.max(0, zOrder);
        return isVisible() && zoomLevel - zOrder >= getExtrusionZoomFrom() && zoomLevel - zOrder <= getExtrusionZoomTo()
                && isExtrusionVisible();
    }

    /**
     * Empty until the icon has been loaded successfully; it is never null.
     */
    String getIconPath() {
        return iconPath;
    }

    /**
     * Falls back to the parent's loaded model path when this rule has not loaded one, and returns
     * "" when no ancestor has one either.
     */
    String getModel2DPath() {
        if (model2DPath.isEmpty()) {
            return hasParentRule() ? this.parentReference.get().getModel2DPath() : "";
        }
        return model2DPath;
    }

    WeakReference<MPDisplayRule> getParentReference() {
        return parentReference;
    }

    /**
     * Sets the largest zoom-level at which the extrusion is visible.
     *
     * @param zoomLevel The largest zoom level at which the extrusion is visible.
     */
    public void setExtrusionZoomTo(Float zoomLevel) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        PointStyle oldRule = oldDisplayRule.getExtrusion();
        ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(), oldDisplayRule).
                setExtrusionDisplayRule(new PointStyle.Builder(oldRule).setZoomTo(zoomLevel).build()).build();
        validateAll();
    }

    /**
     * If no icon size resolves, this throws a NullPointerException on getHeight(), because the
     * assert is off by default on Android. The result is the height converted from dp to px.
     */
    Integer getIconHeight() {
        MPIconSize size = getIconSize();
        assert size != null;
        return ScreenInfo.dpToPx(size.getHeight());
    }

    Integer getIconWidth() {
        MPIconSize size = getIconSize();
        assert size != null;
        return ScreenInfo.dpToPx(size.getWidth());
    }

    /**
     * Sets the icon from a resource
     *
     * @param resourceId resource id of the drawable in resources
     */
    public void setIcon(int resourceId) {
        // A tint of 0 is passed here and in the other untinted overloads. How BitmapCache treats a
        // zero tint is decided there.
        iconSource = new IconSource(resourceId, 0);
        refreshIcon();
    }

    /**
     * Sets the icon from a drawable
     *
     * @param drawable drawable to  be used as icon
     */
    public void setIcon(Drawable drawable) {
        iconSource = new IconSource(drawable, 0);
        refreshIcon();
    }

    /**
     * Sets the icon from a resource and tints it
     *
     * @param resourceId drawable id of the item in resources
     * @param tint       Color to tint icon with
     */
    public void setIcon(int resourceId, final String tint) {
        // Color.parseColor throws IllegalArgumentException for an unparseable tint, and in that
        // case the current icon source is left unchanged.
        iconSource = new IconSource(resourceId, Color.parseColor(tint));
        refreshIcon();
    }

    /**
     * Sets the icon URL
     *
     * @param url the url of the image to be used as icon
     */
    public void setIcon(String url) {

        // Stores the new URL in this rule's own values and then loads the resolved URL. A null url
        // therefore falls back to the base rule's or the parent's icon.
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(), oldDisplayRule).setIcon(url).build();
        url = getIconUrl();
        iconSource = new IconSource(url);
        refreshIcon();
    }

    /**
     * Sets the icon from a bitmap
     *
     * @param bitmap The bitmap to be used as icon
     */
    public void setIcon(Bitmap bitmap) {
        iconSource = new IconSource(bitmap);
        refreshIcon();
    }

    /**
     * Sets the icon from a resource and tints it
     *
     * @param resourceId resource id of the image to be used as icon
     * @param tint       Color to tint icon with
     */
    public void setIcon(int resourceId, int tint) {
        iconSource = new IconSource(resourceId, tint);
        refreshIcon();
    }

    public void setIcon(Drawable drawable, final String tint) {
        iconSource = new IconSource(drawable, Color.parseColor(tint));
        refreshIcon();
    }

    public void setIcon(Drawable drawable, int tint) {
        iconSource = new IconSource(drawable, tint);
        refreshIcon();
    }

    /**
     * Starts an asynchronous load of the current icon source; iconLoadCallback receives the
     * result. This holds the shared lock while loading is started.
     */
    private void refreshIcon() {
        synchronized (lock) {
            if (this.iconSource == null) {
                return;
            }

            // The order fixes precedence when several fields are set. The value 5, meaning nothing
            // is set, matches no case and loads nothing. This also covers a URL source whose url
            // resolved to null.
            final int sourceType = iconSource.bitmap != null ? 1 :
                    iconSource.url != null ? 2 :
                    iconSource.resourceId != null ? 3 :
                    iconSource.drawable != null ? 4 : 5;

            switch (sourceType) {
                case 1: // Bitmap
                    assert iconSource.bitmap != null;
                    if (getIconSize() != null) {
                        BitmapCache.getInstance().scaleBitmap(iconSource.bitmap, getIconWidth(), getIconHeight(), iconLoadCallback);
                    } else {
                        BitmapCache.getInstance().cacheBitmap(iconSource.bitmap, iconLoadCallback);
                    }
                    break;

                case 2: // URL
                    assert iconSource.url != null;
                    // A URL icon always gets an explicit size. Without a resolved icon size, the
                    // default icon size in dp is converted to px. Other source types instead use
                    // the loader's own size when no size is set.
                    if (getIconSize() != null) {
                        BitmapCache.getInstance().requestImage(iconSource.url, getIconWidth(), getIconHeight(), 1, iconLoadCallback);
                    } else {
                        MPIconSize defaultSize = IconSizes.defaultIconSize;
                        BitmapCache.getInstance().requestImage(iconSource.url, ScreenInfo.dpToPx(defaultSize.getWidth()),
                                ScreenInfo.dpToPx(defaultSize.getHeight()), 1, iconLoadCallback);
                    }
                    break;

                case 3: // Resource ID
                    assert iconSource.resourceId != null;
                    assert iconSource.tintColor != null;
                    if (getIconSize() != null) {
                        BitmapCache.getInstance().createRectIcon(iconSource.resourceId, iconSource.tintColor, getIconWidth(), getIconHeight(), iconLoadCallback);
                    } else {
                        BitmapCache.getInstance().createShapeIcon(iconSource.resourceId, iconSource.tintColor, iconLoadCallback);
                    }
                    break;

                case 4: // Drawable
                    assert iconSource.drawable != null;
                    assert iconSource.tintColor != null;
                    if (getIconSize() != null) {
                        BitmapCache.getInstance().createDrawableRectIcon(iconSource.drawable, iconSource.tintColor, getIconWidth(), getIconHeight(), iconLoadCallback);
                    } else {
                        BitmapCache.getInstance().createDrawableIcon(iconSource.drawable, iconSource.tintColor, iconLoadCallback);
                    }
                    break;
            }
        }
    }

    /**
     * Set visibility for the 2D model view
     *
     * @param shouldDisplay true to show 2d model
     */
    public void setModel2DVisible(Boolean shouldDisplay) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        ModelSettings oldRule = oldDisplayRule.getModel2D();
        this.ownRule = new MPImmutableDisplayRule.Builder(
                oldDisplayRule.getRuleId(), oldDisplayRule).setModel2DDisplayRule(
                new ModelSettings.ModelSettingsBuilder(oldRule).setVisible(shouldDisplay).build()).build();
        validateAll();
    }

    /**
     * Set visibility for the extrusion (height map)
     *
     * @param shouldDisplay true to show extrusion
     */
    public void setExtrusionVisible(Boolean shouldDisplay) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        PointStyle oldRule = oldDisplayRule.getExtrusion();
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(),
                oldDisplayRule).setExtrusionDisplayRule(
                new PointStyle.Builder(oldRule).setVisible(shouldDisplay).build()).build();
        validateAll();
    }

    /**
     * Sets the smallest zoom-level at which the extrusion is visible.
     *
     * @param zoomLevel The smallest zoom level at which the extrusion is visible.
     */
    public void setExtrusionZoomFrom(Float zoomLevel) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        PointStyle oldRule = oldDisplayRule.getExtrusion();
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(),
                oldDisplayRule).setExtrusionDisplayRule(
                new PointStyle.Builder(oldRule).setZoomFrom(zoomLevel).build()).build();
        validateAll();
    }

    /**
     * Sets the smallest zoom-level at which the display rule applies.
     *
     * @param zoomLevel The smallest zoom level at which the icon and label are visible.
     */
    public void setZoomFrom(Float zoomLevel) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(), oldDisplayRule).
                setZoomFrom(zoomLevel).build();
        validateAll();
    }

    /**
     * Sets the largest zoom-level at which the display rule applies.
     *
     * @param zoomLevel The largest zoom level at which the icon and label are visible.
     */
    public void setZoomTo(Float zoomLevel) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(), oldDisplayRule).
                setZoomTo(zoomLevel).build();
        validateAll();
    }

    /**
     * Sets the zoomlevel at which the asset's label becomes visible.
     *
     * @param zoomLevel the zoomlevel
     */
    public void setLabelZoomFrom(Float zoomLevel) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(), oldDisplayRule).
                setLabelZoomFrom(zoomLevel).build();
        validateAll();
    }

    /**
     * Sets the highest zoomlevel at which the asset's label is visible.
     *
     * @param zoomLevel the zoomlevel
     */
    public void setLabelZoomTo(Float zoomLevel) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(), oldDisplayRule).
                setLabelZoomTo(zoomLevel).build();
        validateAll();
    }

    /**
     * Sets the highest zoom-level at which the 2D model is visible.
     *
     * @param zoomLevel the zoomlevel
     */
    public void setModel2DZoomTo(Float zoomLevel) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        ModelSettings oldRule = oldDisplayRule.getModel2D();
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(),
                oldDisplayRule).setModel2DDisplayRule(
                new ModelSettings.ModelSettingsBuilder(oldRule).setZoomTo(zoomLevel).build()).build();
        validateAll();
    }

    /**
     * Sets whether the icon is visible.
     */
    public void setIconVisible(Boolean shouldDisplay) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(), oldDisplayRule).
                setIconVisible(shouldDisplay).build();
        validateAll();
    }

    /**
     * Sets the icon dimensions in dp.
     *
     * @param widthDp  width in dp
     * @param heightDp height in dp
     */
    public void setIconSize(final int widthDp, final int heightDp) {
        // The icon is reloaded at the new size before validation, so the icon is reloaded even
        // when validation fails.
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(), oldDisplayRule).
                setIconSizeObject(new MPIconSize(widthDp, heightDp)).build();
        refreshIcon();
        validateAll();
    }

    /**
     * Sets whether the label is visible.
     */
    public void setLabelVisible(Boolean shouldDisplay) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(), oldDisplayRule).
                setLabelVisible(shouldDisplay).build();
        validateAll();
    }

    /**
     * Sets the text of the label.
     */
    public void setLabel(String labelText) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(), oldDisplayRule).
                setLabel(labelText).build();
        validateAll();
    }

    /**
     * Sets the maximum label width on the icon in dp.
     *
     * @param maxWidth Give integer value in density independent pixels.
     */
    public void setLabelMaxWidth(Integer maxWidth) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(), oldDisplayRule).
                setLabelMaxWidth(maxWidth).build();
        validateAll();
    }

    /**
     * Highest 2D model zoom level (inclusive) that the 2D model is visible
     *
     * @return highest zoom level that the model is visible
     */
    @Override
    public Float getModel2DZoomTo() {
        // Every getter below follows the same order: own value, then base rule, then the live
        // parent, then null. A null set through a setter therefore means "inherit", not "clear".
        if (ownRule.getModel2D().getZoomTo() != null) {
            return ownRule.getModel2D().getZoomTo();
        }
        if (baseRule.getModel2D().getZoomTo() != null) {
            return baseRule.getModel2D().getZoomTo();
        }
        if (hasParentRule()) {
            return parentReference.get().getModel2DZoomTo();
        }
        return null;
    }

    /**
     * Lowest 2D model zoom level (inclusive) that the 2D model is visible
     *
     * @return lowest zoom level that the model is visible
     */
    @Override
    public Float getModel2DZoomFrom() {
        if (ownRule.getModel2D().getZoomFrom() != null) {
            return ownRule.getModel2D().getZoomFrom();
        }
        if (baseRule.getModel2D().getZoomFrom() != null) {
            return baseRule.getModel2D().getZoomFrom();
        }
        if (hasParentRule()) {
            return parentReference.get().getModel2DZoomFrom();
        }
        return null;
    }

    /**
     * Sets the lowest zoom-level (inclusive) at which the 2D model is visible.
     *
     * @param zoomLevel The smallest zoom level at which the 2D model is visible
     */
    public void setModel2DZoomFrom(Float zoomLevel) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        ModelSettings oldRule = oldDisplayRule.getModel2D();
        this.ownRule = new MPImmutableDisplayRule.Builder(
                oldDisplayRule.getRuleId(), oldDisplayRule).setModel2DDisplayRule(
                new ModelSettings.ModelSettingsBuilder(oldRule).setZoomFrom(zoomLevel).build()).build();
        validateAll();
    }

    /**
     * Height of the 2D model in meters.
     *
     * @return the height in meters, or null if unset
     */
    @Override
    public Double getModel2DHeightMeters() {
        if (ownRule.getModel2D().getHeightMeters() != null) {
            return ownRule.getModel2D().getHeightMeters();
        }
        if (baseRule.getModel2D().getHeightMeters() != null) {
            return baseRule.getModel2D().getHeightMeters();
        }
        if (hasParentRule()) {
            return parentReference.get().getModel2DHeightMeters();
        }
        return null;
    }

    /**
     * Set the height of the 2D model in meters.
     * @param heightMeters the height of the 2D model
     */
    public void setModel2DHeightMeters(Double heightMeters) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        ModelSettings oldRule = oldDisplayRule.getModel2D();
        this.ownRule = new MPImmutableDisplayRule.Builder(
                oldDisplayRule.getRuleId(), oldDisplayRule).setModel2DDisplayRule(
                new ModelSettings.ModelSettingsBuilder(oldRule).setHeightMeters(heightMeters).build()).build();
        validateAll();
    }

    /**
     * Width of the 2D model in meters.
     *
     * @return the width in meters, or null if unset
     */
    @Override
    public Double getModel2DWidthMeters() {
        if (ownRule.getModel2D().getWidthMeters() != null) {
            return ownRule.getModel2D().getWidthMeters();
        }
        if (baseRule.getModel2D().getWidthMeters() != null) {
            return baseRule.getModel2D().getWidthMeters();
        }
        if (hasParentRule()) {
            return parentReference.get().getModel2DWidthMeters();
        }
        return null;
    }

    /**
     * Set the width of the 2D model in meters.
     * @param widthMeters the width in meters.
     */
    public void setModel2DWidthMeters(Double widthMeters) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        ModelSettings oldRule = oldDisplayRule.getModel2D();
        this.ownRule = new MPImmutableDisplayRule.Builder(
                oldDisplayRule.getRuleId(), oldDisplayRule).setModel2DDisplayRule(
                new ModelSettings.ModelSettingsBuilder(oldRule).setWidthMeters(widthMeters).build()).build();
        validateAll();
    }

    /**
     * Bearing of the 2D model in degrees relative to north.
     *
     * @return the bearing in degrees with respect to north, or null if unset.
     */
    @Override
    public Double getModel2DBearing() {
        if (ownRule.getModel2D().getBearing() != null) {
            return ownRule.getModel2D().getBearing();
        }
        if (baseRule.getModel2D().getBearing() != null) {
            return baseRule.getModel2D().getBearing();
        }
        if (hasParentRule()) {
            return parentReference.get().getModel2DBearing();
        }
        return null;
    }

    /**
     * Sets the bearing of the 2D model in degrees.
     *
     * @param bearing the bearing of the model with respect to North.
     */
    public void setModel2DBearing(Double bearing) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        ModelSettings oldRule = oldDisplayRule.getModel2D();
        this.ownRule = new MPImmutableDisplayRule.Builder(
                oldDisplayRule.getRuleId(), oldDisplayRule).setModel2DDisplayRule(
                new ModelSettings.ModelSettingsBuilder(oldRule).setBearing(bearing).build()).build();
        validateAll();
    }

    /**
     * The URI to the 2D model to replace the icon with.
     *
     * @return the 2D model URI.
     */
    @Override
    public String getModel2DModel() {
        if (ownRule.getModel2D().getModel() != null) {
            return ownRule.getModel2D().getModel();
        }
        if (baseRule.getModel2D().getModel() != null) {
            return baseRule.getModel2D().getModel();
        }
        if (hasParentRule()) {
            return parentReference.get().getModel2DModel();
        }
        return null;
    }

    /**
     * Sets the URL to the 2D model icon and starts loading it.
     *
     * @param modelUrl a URL to the 2D model icon
     */
    public void setModel2DModel(final String modelUrl) {
        // The model URI is stored first so that loadModel2D() resolves the new value. An empty or
        // null URI loads nothing and keeps any previously loaded model path.
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        ModelSettings oldRule = oldDisplayRule.getModel2D();
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(), oldDisplayRule)
                .setModel2DDisplayRule(new ModelSettings.ModelSettingsBuilder(oldRule).setModel(modelUrl).build()).build();
        loadModel2D();
        validateAll();
    }

    /**
     * Gets the text of the label.
     *
     * @return the label text
     */
    @Override
    public String getLabel() {

        if (ownRule.getLabel() != null) {
            return ownRule.getLabel();
        }
        if (baseRule.getLabel() != null) {
            return baseRule.getLabel();
        }
        if (hasParentRule()) {
            return parentReference.get().getLabel();
        }
        return null;
    }

    /**
     * Highest zoom level (inclusive) that the label is visible
     *
     * @return highest zoom level that the label is visible
     */
    @Override
    public Float getLabelZoomTo() {
        if (ownRule.getLabelZoomTo() != null) {
            return ownRule.getLabelZoomTo();
        }
        if (baseRule.getLabelZoomTo() != null) {
            return baseRule.getLabelZoomTo();
        }
        if (hasParentRule()) {
            return parentReference.get().getLabelZoomTo();
        }
        return null;
    }

    /**
     * Lowest zoom level (inclusive) that the label is visible
     *
     * @return lowest zoom level that the label is visible
     */
    @Override
    public Float getLabelZoomFrom() {
        if (ownRule.getLabelZoomFrom() != null) {
            return ownRule.getLabelZoomFrom();
        }
        if (baseRule.getLabelZoomFrom() != null) {
            return baseRule.getLabelZoomFrom();
        }
        if (hasParentRule()) {
            return parentReference.get().getLabelZoomFrom();
        }
        return null;
    }

    /**
     * Gets the maximum width in dp that the icon is allowed to become when creating a label.
     *
     * @return the maximum label width in dp.
     */
    @Override
    public Integer getLabelMaxWidth() {
        if (ownRule.getLabelMaxWidth() != null) {
            return ownRule.getLabelMaxWidth();
        }
        if (baseRule.getLabelMaxWidth() != null) {
            return baseRule.getLabelMaxWidth();
        }
        if (hasParentRule()) {
            return parentReference.get().getLabelMaxWidth();
        }
        return null;
    }

    /**
     * Gets whether the label is visible
     * @return True if visible. False otherwise.
     */
    @Override
    public Boolean isLabelVisible() {
        if (ownRule.isLabelVisible() != null) {
            return ownRule.isLabelVisible();
        }
        if (baseRule.isLabelVisible() != null) {
            return baseRule.isLabelVisible();
        }
        if (hasParentRule()){
            return parentReference.get().isLabelVisible();
        }
        return null;
    }

    /**
     * Sets the fill color of the polygon.
     */
    public void setPolygonFillColor(String hex) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        PolygonDisplayRule oldRule = oldDisplayRule.getPolygon();
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(), oldDisplayRule).
                setPolygonDisplayRule(new PolygonDisplayRule.PolygonDisplayRuleBuilder(oldRule).setFillColor(hex).build()).build();
        validateAll();
    }

    /**
     * Sets the opacity of the rendered polygon (range 0>= x >= 1).
     *
     * @param opacity the opacity
     */
    public void setPolygonFillOpacity(Float opacity) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        PolygonDisplayRule oldRule = oldDisplayRule.getPolygon();
        this.ownRule = new MPImmutableDisplayRule.Builder(
                oldDisplayRule.getRuleId(), oldDisplayRule).setPolygonDisplayRule(
                new PolygonDisplayRule.PolygonDisplayRuleBuilder(oldRule).setFillOpacity(opacity).build()).build();
        validateAll();
    }

    /**
     * Sets the stroke color of the polygon.
     */
    public void setPolygonStrokeColor(String hex) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        PolygonDisplayRule oldRule = oldDisplayRule.getPolygon();
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(), oldDisplayRule).
                setPolygonDisplayRule(new PolygonDisplayRule.PolygonDisplayRuleBuilder(oldRule).setStrokeColor(hex).build()).build();
        validateAll();
    }

    /**
     * Sets the opacity of the polygon perimeter (range 0>= x >= 1).
     *
     * @param opacity the opacity
     */
    public void setPolygonStrokeOpacity(Float opacity) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        PolygonDisplayRule oldRule = oldDisplayRule.getPolygon();
        this.ownRule = new MPImmutableDisplayRule.Builder(
                oldDisplayRule.getRuleId(), oldDisplayRule).setPolygonDisplayRule(
                new PolygonDisplayRule.PolygonDisplayRuleBuilder(oldRule).setStrokeOpacity(opacity).build()).build();
        validateAll();
    }

    /**
     * Sets the width of the polygon perimeter stroke
     *
     * @param width the stroke width
     */
    public void setPolygonStrokeWidth(Float width) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        PolygonDisplayRule oldRule = oldDisplayRule.getPolygon();
        this.ownRule = new MPImmutableDisplayRule.Builder(
                oldDisplayRule.getRuleId(), oldDisplayRule).setPolygonDisplayRule(
                new PolygonDisplayRule.PolygonDisplayRuleBuilder(oldRule).setStrokeWidth(width).build()).build();
        validateAll();
    }

    /**
     * Sets the lowest zoom-level (inclusive) at which the polygon is visible.
     *
     * @param zoomLevel The smallest zoom level at which the polygon is visible
     */
    public void setPolygonZoomFrom(Float zoomLevel) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        PolygonDisplayRule oldRule = oldDisplayRule.getPolygon();
        this.ownRule = new MPImmutableDisplayRule.Builder(
                oldDisplayRule.getRuleId(), oldDisplayRule).setPolygonDisplayRule(
                new PolygonDisplayRule.PolygonDisplayRuleBuilder(oldRule).setZoomFrom(zoomLevel).build()).build();
        validateAll();
    }

    /**
     * Sets the largest zoom-level at which the polygon is visible.
     *
     * @param zoomLevel The largest zoom level at which the polygon is visible.
     */
    public void setPolygonZoomTo(Float zoomLevel) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        PolygonDisplayRule oldRule = oldDisplayRule.getPolygon();
        this.ownRule = new MPImmutableDisplayRule.Builder(
                oldDisplayRule.getRuleId(), oldDisplayRule).setPolygonDisplayRule(
                new PolygonDisplayRule.PolygonDisplayRuleBuilder(oldRule).setZoomTo(zoomLevel).build()).build();
        validateAll();
    }

    /**
     * Sets whether the polygon is visible.
     */
    public void setPolygonVisible(Boolean shouldDisplay) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        PolygonDisplayRule oldRule = oldDisplayRule.getPolygon();
        this.ownRule = new MPImmutableDisplayRule.Builder(
                oldDisplayRule.getRuleId(), oldDisplayRule).
                setPolygonDisplayRule(new PolygonDisplayRule.PolygonDisplayRuleBuilder(oldRule).setVisible(shouldDisplay).build()).build();
        validateAll();
    }

    /**
     * Sets whether the display rule is visible.
     */
    public void setVisible(Boolean shouldDisplay) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(), oldDisplayRule).
                setVisible(shouldDisplay).build();
        validateAll();
    }

    /**
     * Sets the color of the extrusion.
     */
    public void setExtrusionColor(String hex) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        PointStyle oldRule = oldDisplayRule.getExtrusion();
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(), oldDisplayRule).
                setExtrusionDisplayRule(new PointStyle.Builder(oldRule).setColor(hex).build()).build();
        validateAll();
    }

    /**
     * Sets the height of the extrusion.
     */
    public void setExtrusionHeight(final Float height) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        PointStyle oldRule = oldDisplayRule.getExtrusion();
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(), oldDisplayRule).
                setExtrusionDisplayRule(new PointStyle.Builder(oldRule).setHeight(height).build()).build();
        validateAll();
    }

    /**
     * Sets wall color
     *
     * @param hex color to be set for wall
     */
    public void setWallColor(String hex) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        WallDisplayRule oldRule = oldDisplayRule.getWalls();
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(), oldDisplayRule).
                setWallDisplayRule(new WallDisplayRule.WallDisplayRuleBuilder(oldRule).setColor(hex).build()).build();
        validateAll();
    }

    /**
     * Highest wall zoom level (inclusive) that the walls are visible
     *
     * @return highest zoom level that the walls are visible
     */
    @Override
    public Float getWallZoomTo() {
        if (ownRule.getWalls().getZoomTo() != null) {
            return ownRule.getWalls().getZoomTo();
        }
        if (baseRule.getWalls().getZoomTo() != null) {
            return baseRule.getWalls().getZoomTo();
        }
        if (hasParentRule()) {
            return parentReference.get().getWallZoomTo();
        }
        return null;
    }

    /**
     * Sets wall color
     *
     * @param color color to be set for wall
     */
    public void setWallColor(int color) {
        setWallColor(formatHexColor(color));
    }

    /**
     * Sets polygon fill color
     *
     * @param color polygon fill color to be set
     */
    public void setPolygonFillColor(int color) {
        setPolygonFillColor(formatHexColor(color));
    }

    /**
     * Sets polygon stroke color
     *
     * @param color polygon stroke color to be set
     */
    public void setPolygonStrokeColor(int color) {
        setPolygonStrokeColor(formatHexColor(color));
    }

    /**
     * Sets extrusion color
     *
     * @param color color to be set for extrusion
     */
    public void setExtrusionColor(int color) {
        setExtrusionColor(formatHexColor(color));
    }

    /**
     * Returns wall color
     *
     * @return wall color in hex string format (for instance #ff0000)
     */
    @Override
    public String getWallColor() {
        if (ownRule.getWalls().getColor() != null) {
            return ownRule.getWalls().getColor();
        }
        if (baseRule.getWalls().getColor() != null) {
            return baseRule.getWalls().getColor();
        }
        if (hasParentRule()) {
            return parentReference.get().getWallColor();
        }
        return null;
    }

    /**
     * Sets wall height
     */
    public void setWallHeight(final Float height) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        WallDisplayRule oldRule = oldDisplayRule.getWalls();
        this.ownRule = new MPImmutableDisplayRule.Builder(oldDisplayRule.getRuleId(), oldDisplayRule).
                setWallDisplayRule(new WallDisplayRule.WallDisplayRuleBuilder(oldRule).setHeight(height).build()).build();
        validateAll();
    }

    /**
     * Returns wall height
     *
     * @return the wall height
     */
    @Override
    public Float getWallHeight() {
        if (ownRule.getWalls().getHeight() != null) {
            return ownRule.getWalls().getHeight();
        }
        if (baseRule.getWalls().getHeight() != null) {
            return baseRule.getWalls().getHeight();
        }
        if (hasParentRule()) {
            return parentReference.get().getWallHeight();
        }
        return null;
    }

    /**
     * Returns wall visibility.
     *
     * @return true if the walls are visible, false otherwise
     */
    @Override
    public Boolean isWallVisible() {
        if (ownRule.getWalls().getVisible() != null) {
            return ownRule.getWalls().getVisible();
        }
        if (baseRule.getWalls().getVisible() != null) {
            return baseRule.getWalls().getVisible();
        }
        if (hasParentRule()) {
            return parentReference.get().isWallVisible();
        }
        return null;
    }

    /**
     * Set visibility for the walls.
     *
     * @param shouldDisplay true to show the walls
     */
    public void setWallVisible(final Boolean shouldDisplay) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        WallDisplayRule oldRule = oldDisplayRule.getWalls();
        this.ownRule = new MPImmutableDisplayRule.Builder(
                oldDisplayRule.getRuleId(), oldDisplayRule).setWallDisplayRule(
                new WallDisplayRule.WallDisplayRuleBuilder(oldRule).setVisible(shouldDisplay).build()).build();
        validateAll();
    }

    /**
     * Sets the lowest zoom level (inclusive) at which the wall is visible
     */
    public void setWallZoomFrom(Float zoomLevel) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        WallDisplayRule oldRule = oldDisplayRule.getWalls();
        this.ownRule = new MPImmutableDisplayRule.Builder(
                oldDisplayRule.getRuleId(), oldDisplayRule).setWallDisplayRule(
                new WallDisplayRule.WallDisplayRuleBuilder(oldRule).setZoomFrom(zoomLevel).build()).build();
        validateAll();
    }

    /**
     * Sets the highest zoom level (inclusive) at which the wall is visible
     */
    public void setWallZoomTo(final Float zoomLevel) {
        MPImmutableDisplayRule oldDisplayRule = ownRule;
        WallDisplayRule oldRule = oldDisplayRule.getWalls();
        this.ownRule = new MPImmutableDisplayRule.Builder(
                oldDisplayRule.getRuleId(), oldDisplayRule).setWallDisplayRule(
                new WallDisplayRule.WallDisplayRuleBuilder(oldRule).setZoomTo(zoomLevel).build()).build();
        validateAll();
    }

    /**
     * gets the lowest zoom level (inclusive) at which the wall is visible
     *
     * @return lowest wall visibility zoom level
     */
    @Override
    public Float getWallZoomFrom() {
        if (ownRule.getWalls().getZoomFrom() != null) {
            return ownRule.getWalls().getZoomFrom();
        }
        if (baseRule.getWalls().getZoomFrom() != null) {
            return baseRule.getWalls().getZoomFrom();
        }
        if (hasParentRule()) {
            return parentReference.get().getWallZoomFrom();
        }
        return null;
    }

    /**
     * gets the lowest zoom level (inclusive) at which the extrusion is visible
     *
     * @return zoom level extrusion is visible at
     */
    @Override
    public Float getExtrusionZoomFrom() {
        if (ownRule.getExtrusion().getZoomFrom() != null) {
            return ownRule.getExtrusion().getZoomFrom();
        }
        if (baseRule.getExtrusion().getZoomFrom() != null) {
            return baseRule.getExtrusion().getZoomFrom();
        }
        if (hasParentRule()) {
            return parentReference.get().getExtrusionZoomFrom();
        }
        return null;
    }

    /**
     * gets the highest zoom level (inclusive) at which the extrusion is visible
     * @return highest zoom level the extrusion is visible at
     */
    @Override
    public Float getExtrusionZoomTo() {
        if (ownRule.getExtrusion().getZoomTo() != null) {
            return ownRule.getExtrusion().getZoomTo();
        }
        if (baseRule.getExtrusion().getZoomTo() != null) {
            return baseRule.getExtrusion().getZoomTo();
        }
        if (hasParentRule()) {
            return parentReference.get().getExtrusionZoomTo();
        }
        return null;
    }

    /**
     * gets whether the extrusion is visible.
     * @return true if visible, false otherwise
     */
    @Override
    public Boolean isExtrusionVisible() {
        if (ownRule.getExtrusion().getVisible() != null) {
            return ownRule.getExtrusion().getVisible();
        }
        if (baseRule.getExtrusion().getVisible() != null) {
            return baseRule.getExtrusion().getVisible();
        }
        if (hasParentRule()) {
            return parentReference.get().isExtrusionVisible();
        }
        return null;
    }

    /**
     * Gets the extrusion color in hex format
     *
     * @return the color in hex format as it was input (RGB or ARGB)
     */
    @Override
    public String getExtrusionColor() {
        if (ownRule.getExtrusion().getColor() != null) {
            return ownRule.getExtrusion().getColor();
        }
        if (baseRule.getExtrusion().getColor() != null) {
            return baseRule.getExtrusion().getColor();
        }
        if (hasParentRule()) {
            return parentReference.get().getExtrusionColor();
        }
        return null;
    }

    /**
     * gets the extrusion height
     * @return the extrusion height
     */
    @Override
    public Float getExtrusionHeight() {
        if (ownRule.getExtrusion().getHeight() != null) {
            return ownRule.getExtrusion().getHeight();
        }
        if (baseRule.getExtrusion().getHeight() != null) {
            return baseRule.getExtrusion().getHeight();
        }
        if (hasParentRule()) {
            return parentReference.get().getExtrusionHeight();
        }
        return null;
    }

    /**
     * Gets the minimal zoomlevel (inclusive) at which the icon is visible
     *
     * @return the lowest zoom-level for which the icon is visible.
     */
    @Override
    public Float getZoomFrom() {
        if (ownRule.getZoomFrom() != null) {
            return ownRule.getZoomFrom();
        }
        if (baseRule.getZoomFrom() != null) {
            return baseRule.getZoomFrom();
        }
        if (hasParentRule()) {
            return parentReference.get().getZoomFrom();
        }
        return null;
    }

    /**
     * Gets the highest zoomlevel (inclusive) at which the icon is visible
     *
     * @return the highest zoom-level for which the icon is visible.
     */
    @Override
    public Float getZoomTo() {
        if (ownRule.getZoomTo() != null) {
            return ownRule.getZoomTo();
        }
        if (baseRule.getZoomTo() != null) {
            return baseRule.getZoomTo();
        }
        if (hasParentRule()) {
            return parentReference.get().getZoomTo();
        }
        return null;
    }

    /**
     * gets the fill opacity of the polygon (range 0.0>= o >= 1.0)
     * @return the polygon fill opacity
     */
    @Override
    public Float getPolygonFillOpacity() {
        if (ownRule.getPolygon().getFillOpacity() != null) {
            return ownRule.getPolygon().getFillOpacity();
        }
        if (baseRule.getPolygon().getFillOpacity() != null) {
            return baseRule.getPolygon().getFillOpacity();
        }
        if (hasParentRule()) {
            return parentReference.get().getPolygonFillOpacity();
        }
        return null;
    }

    /**
     * gets the fill color of the polygon in hex format
     * @return the color in hex format as it was input (RGB or ARGB)
     */
    @Override
    public String getPolygonFillColor() {
        if (ownRule.getPolygon().getFillColor() != null) {
            return ownRule.getPolygon().getFillColor();
        }
        if (baseRule.getPolygon().getFillColor() != null) {
            return baseRule.getPolygon().getFillColor();
        }
        if (hasParentRule()) {
            return parentReference.get().getPolygonFillColor();
        }
        return null;
    }

    /**
     * gets the opacity of the polygon stroke
     * @return the polygon stroke opacity
     */
    @Override
    public Float getPolygonStrokeOpacity() {
        if (ownRule.getPolygon().getStrokeOpacity() != null) {
            return ownRule.getPolygon().getStrokeOpacity();
        }
        if (baseRule.getPolygon().getStrokeOpacity() != null) {
            return baseRule.getPolygon().getStrokeOpacity();
        }
        if (hasParentRule()) {
            return parentReference.get().getPolygonStrokeOpacity();
        }
        return null;
    }

    /**
     * gets the color of the polygon stroke in hex format
     * @return the color in hex format as it was input (RGB or ARGB)
     */
    @Override
    public String getPolygonStrokeColor() {
        if (ownRule.getPolygon().getStrokeColor() != null) {
            return ownRule.getPolygon().getStrokeColor();
        }
        if (baseRule.getPolygon().getStrokeColor() != null) {
            return baseRule.getPolygon().getStrokeColor();
        }
        if (hasParentRule()) {
            return parentReference.get().getPolygonStrokeColor();
        }
        return null;
    }

    /**
     * gets the stroke width of the polygon
     * @return the stroke width
     */
    @Override
    public Float getPolygonStrokeWidth() {
        if (ownRule.getPolygon().getStrokeWidth() != null) {
            return ownRule.getPolygon().getStrokeWidth();
        }
        if (baseRule.getPolygon().getStrokeWidth() != null) {
            return baseRule.getPolygon().getStrokeWidth();
        }
        if (hasParentRule()) {
            return parentReference.get().getPolygonStrokeWidth();
        }
        return null;
    }

    /**
     * gets the minimal zoomlevel (inclusive) at which the polygon is visible
     * @return the lowest zoom-level for which the polygon is visible.
     */
    @Override
    public Float getPolygonZoomFrom() {
        if (ownRule.getPolygon().getZoomFrom() != null) {
            return ownRule.getPolygon().getZoomFrom();
        }
        if (baseRule.getPolygon().getZoomFrom() != null) {
            return baseRule.getPolygon().getZoomFrom();
        }
        if (hasParentRule()) {
            return parentReference.get().getPolygonZoomFrom();
        }
        return null;
    }

    /**
     * gets the highest zoomlevel (inclusive) at which the polygon is visible
     * @return the highest zoom-level for which the polygon is visible.
     */
    @Override
    public Float getPolygonZoomTo() {
        if (ownRule.getPolygon().getZoomTo() != null) {
            return ownRule.getPolygon().getZoomTo();
        }
        if (baseRule.getPolygon().getZoomTo() != null) {
            return baseRule.getPolygon().getZoomTo();
        }
        if (hasParentRule()) {
            return parentReference.get().getPolygonZoomTo();
        }
        return null;
    }
    /**
     * whether the polygon is visible
     * @return true if the polygon is set to be visible, false otherwise.
     */
    @Override
    public Boolean isPolygonVisible() {
        if (ownRule.getPolygon().isVisible() != null) {
            return ownRule.getPolygon().isVisible();
        }
        if (baseRule.getPolygon().isVisible() != null) {
            return baseRule.getPolygon().isVisible();
        }
        if (hasParentRule()) {
            return parentReference.get().isPolygonVisible();
        }
        return null;
    }
    /**
     * whether the icon is visible
     * @return whether the icon is visible
     */
    @Override
    public Boolean isIconVisible() {
        if (ownRule.isIconVisible() != null) {
            return ownRule.isIconVisible();
        }
        if (baseRule.isIconVisible() != null) {
            return baseRule.isIconVisible();
        }
        if (hasParentRule()) {
            return parentReference.get().isIconVisible();
        }
        return null;
    }

    /**
     * gets the URL of the icon
     * @return the url of the icon or null if unset.
     */
    @Override
    public String getIconUrl() {
        if (ownRule.getIconUrl() != null) {
            return ownRule.getIconUrl();
        }
        if (baseRule.getIconUrl() != null) {
            return baseRule.getIconUrl();
        }
        if (hasParentRule()) {
            return parentReference.get().getIconUrl();
        }
        return null;
    }

    /**
     * gets the size of the icon
     * @return the size of the icon
     */
    @Override
    public MPIconSize getIconSize() {
        if (ownRule.getIconSize() != null) {
            return ownRule.getIconSize();
        }
        if (baseRule.getIconSize() != null) {
            return baseRule.getIconSize();
        }
        if (hasParentRule()) {
            return parentReference.get().getIconSize();
        }
        return null;
    }

    /**
     * Delivers the icon bitmap to resultListener. If no icon has been loaded yet, the listener is
     * parked and then served by iconLoadCallback. Only one listener can be pending, and a later
     * call replaces an earlier one.
     */
    public void getIconAsync(OnResultAndDataReadyListener<Bitmap> resultListener) {
        synchronized (lock) {
            // The icon has not been loaded yet; deliver it once loading completes
            if (iconPath.isEmpty()) {
                pendingIconListener = resultListener;
                return;
            }
        }

        // Reads iconPath outside the lock, so a concurrent load may change the path after the
        // emptiness check above.
        BitmapCache.getInstance().getBitmapAsync(iconPath, (result, err) -> {
            resultListener.onResult(result.first, err);
        });
    }

    /**
     * Gets the model 2D visibility
     * @return true if 2D is visible, false otherwise.
     */
    @Override
    public Boolean isModel2DVisible() {
        if (ownRule.getModel2D().isVisible() != null) {
            return ownRule.getModel2D().isVisible();
        }
        if (baseRule.getModel2D().isVisible() != null) {
            return baseRule.getModel2D().isVisible();
        }
        if (hasParentRule()) {
            return parentReference.get().isModel2DVisible();
        }
        return null;
    }

    /**
     * Gets the id of the display rule.
     * @return the display rule id
     */
    public String getId() {
        return this.id;
    }

    /**
     * Validates the settings of the display rule.
     * @return true if settings are valid, false otherwise
     * @throws IllegalStateException if settings are invalid and developer mode is enabled.
     */
    @Override
    public boolean isValid() throws IllegalStateException {
        return validateAll();
    }

    /**
     * Gets global visibility
     * @return true if the display rule is visible.
     */
    @Override
    public Boolean isVisible() {
        if (ownRule.isVisible() != null) {
            return ownRule.isVisible();
        }
        if (baseRule.isVisible() != null) {
            return baseRule.isVisible();
        }
        if (hasParentRule()) {
            return parentReference.get().isVisible();
        }
        return null;
    }

    /**
     * Resets all client modifiable properties and associated rules to defaults.
     * All properties and rules modified through any of the settters in this class will
     * revert to values set in base rules, or null if no such values are present.
     */
    public void reset() {
        // Clears only this rule's own values, reloads the icon from the base or parent URL, and
        // reloads the 2D model. The parent reference and id are kept. The previously loaded
        // iconPath and model2DPath stay until new loads replace them.
        ownRule = new MPImmutableDisplayRule();

        iconSource = new IconSource(getIconUrl());
        refreshIcon();

        loadModel2D();
    }
}
