/*
 * Holds the shared services that issue loading needs: the rule engine, ad manager, download queue,
 * file-system executor and tar key store. It injects them into each IssueLoadContext, so callers
 * pass only per-issue data: the issue's and cover's URLs, expected lengths, versions, completion
 * flags and file locations.
 */
package fi.selbenix.editions.reader.loading;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.editions.reader.TarKeyStore;
import fi.selbenix.editions.reader.rendering.RuleEngine;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

public class Factory {
    private IUrlDownloadQueue mDownloadQueue;
    private Executor mFileSystemExecutor;
    private final TarKeyStore mTarKeyStore;
    private RuleEngine mRuleEngine;
    private AdManager mAdManager;

    /**
     * The arguments are stored as given, with no null checks, and passed unchanged into every
     * context built.
     */
    public Factory(RuleEngine ruleEngine, AdManager adManager, IUrlDownloadQueue downloadQueue,
                   Executor fileSystemExecutor, TarKeyStore tarKeyStore) {
        mRuleEngine = ruleEngine;
        mAdManager = adManager;
        mDownloadQueue = downloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
        mTarKeyStore = tarKeyStore;
    }

    /**
     * Any exception thrown while building the context is logged and becomes null, so callers check
     * for null instead of catching.
     */
    public IssueLoadContext createIssueLoadContext(String issueID, URL issueURL,
                                                   long issueContentLength, int issueVersion,
                                                   boolean issueTarComplete, URL coverURL,
                                                   long coverContentLength, int coverVersion,
                                                   boolean coverTarComplete,
                                                   File issueTarFile, File coverTarFile,
                                                   File issueTarPartialFile, File coverTarPartialFile,
                                                   File indexFile, File tempIndexFile,
                                                   CommonBitmapManagerInfoLoadListener infoLoadListener) {
        try {
            return new IssueLoadContext(mRuleEngine, mAdManager, issueID, issueURL,
                    issueContentLength, issueVersion, issueTarComplete, coverURL, coverContentLength,
                    coverVersion, coverTarComplete, issueTarFile, coverTarFile, issueTarPartialFile,
                    coverTarPartialFile, indexFile, tempIndexFile, mDownloadQueue,
                    mFileSystemExecutor, infoLoadListener, mTarKeyStore);
        } catch (Exception exc) {
            Log.error(exc);
        }
        return null;
    }
}
