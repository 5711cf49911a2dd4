// Stand-in for Urban Airship's Analytics (the Airship SDK is not on Maven Central): keeps the associated
// identifiers, changed through an editor whose edits take effect on apply(), and the contact id.
package analytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Analytics {
    private final Map<String, String> identifiers = new HashMap<>();
    private String contactId;

    public synchronized Map<String, String> getAssociatedIdentifiers() {
        return Collections.unmodifiableMap(new HashMap<>(identifiers));
    }

    public Editor editAssociatedIdentifiers() {
        return new Editor();
    }

    public synchronized void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public class Editor {
        private final Map<String, String> added = new HashMap<>();
        private final Set<String> removed = new HashSet<>();

        public Editor addIdentifier(String key, String value) {
            removed.remove(key);
            added.put(key, value);
            return this;
        }

        public Editor removeIdentifier(String key) {
            added.remove(key);
            removed.add(key);
            return this;
        }

        public void apply() {
            synchronized (Analytics.this) {
                identifiers.keySet().removeAll(removed);
                identifiers.putAll(added);
            }
        }
    }
}
