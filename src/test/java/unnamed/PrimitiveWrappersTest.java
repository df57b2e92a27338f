/*
 * Checks that PrimitiveWrappers maps primitive classes to their wrappers and back, void to Void
 * included. It also checks that other classes pass through unchanged in both directions, that a
 * class already of the target kind is returned as is, and that null is refused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PrimitiveWrappersTest {

    @Test
    public void convertsBothWaysAndLeavesOtherClasses() {
        assertEquals(Integer.class, PrimitiveWrappers.toWrapper(int.class));
        assertEquals(Void.class, PrimitiveWrappers.toWrapper(void.class));
        assertEquals(char.class, PrimitiveWrappers.toPrimitive(Character.class));
        assertEquals(String.class, PrimitiveWrappers.toWrapper(String.class));
        assertEquals(String.class, PrimitiveWrappers.toPrimitive(String.class));
        assertEquals(int.class, PrimitiveWrappers.toPrimitive(int.class));
        assertTrue(PrimitiveWrappers.isPrimitive(boolean.class));
        assertFalse(PrimitiveWrappers.isPrimitive(Boolean.class));
    }

    /**
     * Null is not passed through like other classes; toWrapper throws NullPointerException.
     */
    @Test(expected = NullPointerException.class)
    public void refusesNull() {
        PrimitiveWrappers.toWrapper(null);
    }
}
