// Stand-in for the AIS toolkit's parser: decodes !AIVDM / !AIVDO sentences and hands the messages to
// the registered observers, synchronously on the caller's thread.
package de.baderjene.aistoolkit.aisparser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.baderjene.aistoolkit.aisparser.message.Message;
import de.baderjene.aistoolkit.aisparser.message.Message01;
import de.baderjene.aistoolkit.aisparser.message.Message05;

public class AISParser {
    private final List<AISObserver> observers = new ArrayList<>();
    /** Payloads of multi-fragment sentences still being joined, by sentence, sequence id and channel. */
    private final Map<String, StringBuilder> pending = new HashMap<>();

    public void register(AISObserver observer) {
        observers.add(observer);
    }

    public void unregister(AISObserver observer) {
        observers.remove(observer);
    }

    /**
     * Reads one line: !AIVDx,count,number,sequence id,channel,payload,fill bits*checksum.
     * Anything before the sentence (e.g. a tag block) is skipped; the checksum is not checked.
     */
    public void process(String line) {
        int start = line.indexOf("!AIVDM");
        if (start < 0) {
            start = line.indexOf("!AIVDO");
        }
        if (start < 0) {
            return;
        }
        String[] f = line.substring(start).split("\\*")[0].split(",", -1);
        if (f.length < 7) {
            return;
        }
        int count = Integer.parseInt(f[1]);
        int number = Integer.parseInt(f[2]);
        String payload = f[5];
        if (count > 1) {
            String key = f[0] + "," + f[3] + "," + f[4];
            if (number == 1) {
                pending.put(key, new StringBuilder());
            }
            StringBuilder joined = pending.get(key);
            if (joined == null) {
                return;
            }
            joined.append(payload);
            if (number < count) {
                return;
            }
            pending.remove(key);
            payload = joined.toString();
        }
        if (payload.isEmpty()) {
            return;
        }
        int fill = f[6].isEmpty() ? 0 : Integer.parseInt(f[6]);
        int type = Message.sixBits(payload.charAt(0));
        Message message;
        if (type >= 1 && type <= 3) {
            message = new Message01(f[0], payload, fill);
        } else if (type == 5) {
            message = new Message05(f[0], payload, fill);
        } else {
            message = new Message(f[0], payload, fill);
        }
        for (AISObserver observer : new ArrayList<>(observers)) {
            observer.update(message);
        }
    }
}
