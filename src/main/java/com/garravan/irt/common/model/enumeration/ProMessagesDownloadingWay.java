/*
 * Two download modes: a web service call or reading the web page.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * How message payloads are downloaded from a PI system.
 */
public enum ProMessagesDownloadingWay {
    WEB_SERVICE,
    WEB_PAGE_SCRAPING
}
