/*
 * Drives the user position indicator through the map provider's position presenter. The
 * constructor takes the presenter and registers the indicator's display rule. updatePosition
 * caches the latest result and pushes it with an alpha suited to the current floor, and
 * refreshPosition replays it on the UI thread. release detaches both the map control and the
 * presenter, so later calls do nothing.
 */
package com.quadarix.core;

import com.quadarix.core.MapControl.MapControlImpl;

import java.lang.ref.WeakReference;

class PositionController {

    private MarkerTag mapControl;
    private MPIPositionPresenter presenter;
    private MPPositionResultInterface lastPosition;

    /**
     * PositionController, for updating user location indicators.
     * @param mapControl The map
     * @param config the map creation settings
     */
    PositionController(MarkerTag mapControl, MPIMapConfig config) {

        this.mapControl = mapControl;
        this.presenter = config.getMapProvider().getPositionPresenter();
        // A null showUserPosition is treated as hidden.
        setIndicatorVisible(config.getShowUserPosition());
    }


    /**
     * Updates position indicators.
     * @param position new result or set last result if null.
     */
    final void updatePosition(final MPPositionResultInterface position) {

        if (mapControl == null) {
            return;
        }

        final ClusterRenderer renderer = ((MapControlImpl) mapControl).getClusterRenderer();

        if (presenter != null && renderer.getCameraController().getMapProvider() != null) {
            // A null argument reuses the last result; with none cached, nothing is drawn.
            lastPosition = (position != null ? position : lastPosition);
            if (lastPosition == null) {
                return;
            }

            // Results without a floor count as floor 0; an indicator on a floor other than the
            // renderer's is drawn at half opacity.
            final int floor = (lastPosition.hasFloor() ? lastPosition.getFloorIndex() : 0);
            float alpha = 1;
            if (floor != renderer.getFloorIndex()) {
                alpha = 0.5f;
            }

            presenter.update(position, renderer.isUserPositionShown(), alpha);

            // The display rule is refreshed only for new results, not for replays.
            if (position != null) {
                updateDisplayRule();
            }
        }
    }


    final void refreshPosition() {

        if (mapControl == null) {
            return;
        }

        if (((MapControlImpl) mapControl).outer.getMapConfig() != null && ((MapControlImpl) mapControl).getClusterRenderer().getCameraController().getMapProvider() != null) {
            // Posted to the UI thread; the null argument replays the cached result.
            TaskExecutor.postUi(() -> {
                updatePosition(null);
            });
        }
    }


    /**
     * Update displayrule for user position indicator.
     */
    void updateDisplayRule()  {
        WeakReference<DisplayRuleProvider> displayRuleProviderRef = QuadaRix.getInstance().getDisplayRuleProviderRef();
        // Skipped while the display rule provider is not available.
        if (displayRuleProviderRef.get() != null) {
            final MPDisplayRule rule = displayRuleProviderRef.get().getRuleForSolution(MPSolutionDisplayRule.POSITION_INDICATOR);

            if (presenter != null)
                presenter.updateDisplayRule(rule);
        }
    }


    private void setIndicatorVisible(Boolean showIndicator) {
        DisplayRuleProvider displayRuleProvider = (DisplayRuleProvider) QuadaRix.getInstance().getDisplayRuleProviderRef().get();
        if (displayRuleProvider != null) {
            displayRuleProvider.addPositionIndicator(new WeakReference<MPDisplayRule>(displayRuleProvider.getSolutionRule()), showIndicator != null && showIndicator);
            updateDisplayRule();
        }
    }


    void release()
    {
        // After release, updatePosition and refreshPosition return at once.
        this.mapControl = null;
        this.presenter = null;
    }
}
