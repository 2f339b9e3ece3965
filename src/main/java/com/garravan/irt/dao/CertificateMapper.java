/*
 * MyBatis mapper for certificates. Every read and the delete take an organization id, so a
 * certificate of another organization is neither returned nor removed.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.Certificate;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CertificateMapper {

    List<Certificate> selectAll(String organizationId);

    Certificate selectByIdAndOrganizationId(String id, String organizationId);

    /**
     * A certificate without an id gets a new UUID.
     */
    int insert(Certificate certificate);

    int deleteByIdAndOrganizationId(String id, String organizationId);
}
