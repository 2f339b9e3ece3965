package com.garravan.irt.dao;

import org.apache.ibatis.annotations.Mapper;

/**
 * Transport configuration statements; none is called yet.
 */
@Mapper
public interface TransportConfigurationMapper {
}
