package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.Ad;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * Ad packages kept under a container directory, each in a folder named by its server code.
 */
public interface AdLoading {
    void loadAd(String serverCode, URL indexUrl, long releaseId, File outDir);

    Ad getAd(String serverCode, File outDir);

    boolean hasLoadedAd(String serverCode, File outDir);

    boolean isLoadingAd(String serverCode, File outDir);

    void deleteAd(String serverCode, File outDir);

    void deleteContainer(File outDir);

    List<String> getAdIdentifiers(File outDir);
}
