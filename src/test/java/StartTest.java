import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void theStartReachesTheMainMenuByKeys()
    {
        Phone.start();
        Phone.toMainMenu(true);
        assertEquals(9, Phone.canvas.menu.size());
    }
}
