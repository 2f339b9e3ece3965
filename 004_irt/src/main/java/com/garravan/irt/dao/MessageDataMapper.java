package com.garravan.irt.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MessageDataMapper {

    int deleteByIds(List<String> ids);
}
