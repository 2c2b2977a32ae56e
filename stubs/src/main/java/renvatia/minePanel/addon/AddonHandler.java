// Stand-in for the MinePanel addon API, not the real panel: one route of an addon.
package renvatia.minePanel.addon;

@FunctionalInterface
public interface AddonHandler {
    AddonResponse handle(AddonRequest request);
}
