package com.renratia.licensing;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The app's expansion file download service, started by ExpansionFragment when the main expansion
 * file is missing.
 */
public class RenraTiaDownloaderService extends DownloaderService {
}
