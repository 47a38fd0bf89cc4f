/**
 * Receives the rows a menu row reports: GameController for the menus, MenuItem for its submenu.
 */
public interface GameHost {
    /**
     * Called with the row that was chosen.
     */
    void selectChild(Item item);

    void onViewChanged(ListView view, boolean goBack);
}
