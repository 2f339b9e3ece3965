/*
 * A MyBatis mapper that only inserts CpiMonitoredMessageRun records and declares no read, update
 * or delete method.
 */
package com.garravan.irt.monitoring.dao;

import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRun;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CpiMonitoredMessageRunMapper {

    void insert(CpiMonitoredMessageRun cpiMonitoredMessageRun);
}
