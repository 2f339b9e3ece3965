/*
 * MyBatis mapper for records of tracked object version changes. Each change is inserted as a
 * record, the latest matching record is read back, and records are deleted by the same set of
 * criteria that the read uses.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ObjectVersionChangedByGarravanMapper {

    int insert(ObjectVersionChangedByGarravan objectVersionChangedByGarravan);

    /**
     * The record with the latest change date among the matching ones; null when none matches.
     */
    ObjectVersionChangedByGarravan selectLatestObjectVersion(TrackedObjectType objectType,
                                                             List<ObjectVersionChangedByGarravan.ChangeType> changeTypes,
                                                             String objectName, String agentId, String organizationId);

    /**
     * Takes the same arguments as selectLatestObjectVersion, so it removes every matching record,
     * not only the latest one.
     */
    int deleteByCriteria(TrackedObjectType objectType, List<ObjectVersionChangedByGarravan.ChangeType> changeTypes,
                         String objectName, String agentId, String organizationId);
}
