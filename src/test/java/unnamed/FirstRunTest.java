package unnamed;

import org.junit.Test;

public class FirstRunTest {
    @Test
    public void profileSaveStoresPresetsAndOpensMainMenu() {
        Phone.startToMainMenu();
    }
}
