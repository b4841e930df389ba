package belsatec.localunit;

/**
 * The panel that shows a local unit's information; a LocalUnit keeps the one it was created with
 * and hands it out with getInfoPanel().
 */
public interface ILocalUnitInfoPanel {
}
