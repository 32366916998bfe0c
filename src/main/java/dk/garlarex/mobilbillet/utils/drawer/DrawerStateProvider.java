package dk.garlarex.mobilbillet.utils.drawer;

/**
 * This interface is intended to provide information about the Drawer state
 */
public interface DrawerStateProvider {

    /**
     * @return whether the drawer is currently opened or not
     */
    boolean isDrawerOpen();
}
