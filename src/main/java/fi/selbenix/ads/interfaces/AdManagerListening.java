/*
 * Adds and removes persistent and slot listeners; SlotAdManager registers its persistent load
 * listener here.
 */
package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.AdManager;

public interface AdManagerListening {
    void addPersistentListener(AdManager.PersistentListener listener);

    void removePersistentListener(AdManager.PersistentListener listener);

    void addSlotListener(AdManager.SlotListener listener);

    void removeSlotListener(AdManager.SlotListener listener);
}
