// Stand-in for the AIS toolkit's observer interface: receives every message AISParser decodes.
package de.baderjene.aistoolkit.aisparser;

import de.baderjene.aistoolkit.aisparser.message.Message;

public interface AISObserver {
    void update(Message message);
}
