package com.garravan.irt.common.facade;

import com.garravan.irt.common.facade.dto.BuildComparisonReportOfOldAndNewMessageMappingsRequest;

import java.io.ByteArrayOutputStream;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Reports of how message mappings changed between two versions.
 */
public interface MessageMappingReportBuilderServiceFacade {

    /**
     * The report's file name and content.
     */
    MutablePair<String, ByteArrayOutputStream> buildMessageMappingsReportForCpiObject(BuildComparisonReportOfOldAndNewMessageMappingsRequest request, String organizationId);
}
