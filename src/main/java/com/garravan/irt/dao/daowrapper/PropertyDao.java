/*
 * Reads and writes per-organization named properties through the property mapper, picked by a
 * useBatch flag or by the inherited current context. Lookups can fall back to a default: when no
 * row exists, a new Property is built from the arguments and returned without being stored.
 * isSkipSynchronizationOfDataTypesByDefault builds on that fallback to read one boolean setting.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.config.DaoComponent;

import lombok.extern.slf4j.Slf4j;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@DaoComponent
public class PropertyDao extends AbstractDao<PropertyMapper> {

    public PropertyDao(
        PropertyMapper mapper,
        @Qualifier("batchPropertyMapper") PropertyMapper batchPropertyMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchPropertyMapper, sqlSessionFactory);
    }

    public Property getByOrganizationIdAndName(String organizationId, String name, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).getByOrganizationIdAndName(organizationId, name);
    }

    /**
     * A missing row yields an unsaved Property holding the given default; a row that exists is
     * returned as is, whatever its value.
     */
    public Property getByOrganizationIdAndName(String organizationId, String name, String defaultValue, boolean useBatch) {
        Property property = getMapperWithCurrentContext(useBatch).getByOrganizationIdAndName(organizationId, name);
        if (property == null) {
            property = new Property(organizationId, name, defaultValue);
        }
        return property;
    }

    public Property getByOrganizationIdAndName(String organizationId, String name, String defaultValue) {
        // The flag comes from the inherited isBatchContext instead of the caller.
        return getByOrganizationIdAndName(organizationId, name, defaultValue, isBatchContext());
    }

    public int insert(Property property) {
        return getMapperWithCurrentContext().insert(property);
    }

    public int insert(Property property, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).insert(property);
    }

    public int update(Property property, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).update(property);
    }

    public int deleteByOrganizationIdAndName(String organizationId, String name, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).deleteByOrganizationIdAndName(organizationId, name);
    }

    public boolean isSkipSynchronizationOfDataTypesByDefault(String organizationId, boolean useBatch) {
        // The default "false" makes a missing property read as false.
        Property property = getByOrganizationIdAndName(organizationId, "skipSynchronizationOfDataTypesByDefault", "false", useBatch);
        // Only the exact, case-sensitive value "true" gives true; "TRUE" or a null value give
        // false.
        return "true".equals(property.getValue());
    }
}
