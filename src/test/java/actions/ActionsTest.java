/*
 * Checks two behaviours through their entry points. Running an action by name yields a result, and
 * associated identifiers reach Analytics, where setting an identifier to null removes it.
 */
package actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import actionrun.ActionRunRequestFactory;
import analytics.Analytics;
import com.urbanairship.json.JsonValue;
import java.util.Collections;
import org.junit.Test;

public class ActionsTest {

    @Test
    public void anActionRunsByNameAndItsResultReachesThePendingResult() {
        ActionInvoker invoker = new ActionInvoker(new ActionRunRequestFactory());
        assertNotNull(invoker.run("open_url_action", new JsonValue()).getResult());
    }

    @Test
    public void identifiersAreAddedAndANullValueRemovesOne() {
        Analytics analytics = new Analytics();
        // Analytics comes in through the lambda, so the test reads back the same instance that the
        // identifiers write to.
        AssociatedIdentifiers identifiers = new AssociatedIdentifiers(() -> analytics);
        identifiers.setIdentifier("advertising", "a-1");
        identifiers.setIdentifier("vendor", "v-1");
        // Setting null removes advertising instead of storing a null, so only vendor remains.
        identifiers.setIdentifier("advertising", null);
        assertEquals(Collections.singletonMap("vendor", "v-1"), analytics.getAssociatedIdentifiers());
    }
}
