/*
 * Package-private fields, so only SatelliteMenu reads them; stringRes is a string resource id, not
 * the text itself.
 */
package ir.cydaro.partakcustomerTCI.util.satlliteMenu;

/**
 * One item of a SatelliteMenu: the id its listener is told and its text in the icon font.
 */
public class SatelliteMenuItem {
    final int id;
    final int stringRes;

    public SatelliteMenuItem(int id, int stringRes) {
        this.id = id;
        this.stringRes = stringRes;
    }
}
