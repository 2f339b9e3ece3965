package com.garravan.irt.common.facade;

/**
 * Line diffs of texts and archives.
 */
public interface DiffUtilsComparisonServiceFacade {

    /**
     * A unified diff of every text file of the two ZIP archives, file by file in name order; a null
     * archive counts as empty.
     */
    String buildUnifiedDiffBetweenTwoZipArchives(byte[] oldArchive, byte[] newArchive);
}
