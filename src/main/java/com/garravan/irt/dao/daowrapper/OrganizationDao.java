/*
 * Reads organizations through an OrganizationMapper obtained from the inherited
 * getMapperWithCurrentContext. Only getActiveOrganizationIds(boolean) passes a batch flag to that
 * lookup; every other method uses its no-argument form.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.Organization;
import com.garravan.irt.dao.OrganizationMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.camel.Handler;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class OrganizationDao extends AbstractDao<OrganizationMapper> {

    public OrganizationDao(OrganizationMapper mapper,
                           @Qualifier("batchOrganizationMapper") OrganizationMapper batchMapper,
                           SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Returns all organizations, active or not, in a single mapper call with no filtering in this
     * class.
     */
    public List<Organization> getAllOrganizations() {
        return getMapperWithCurrentContext().getAll();
    }

    /**
     * Called by name from the scheduling routes.
     */
    public List<Organization> getActiveOrganizations() {
        return getMapperWithCurrentContext().getActiveOrganizations();
    }

    /**
     * Called by name from the scheduling routes: @Handler makes Camel take this one and not the
     * overload, which it would call with the (null) message body.
     */
    @Handler
    public List<String> getActiveOrganizationIds() {
        return getMapperWithCurrentContext().getActiveOrganizationIds();
    }

    /**
     * Code callers that need to choose the mapper context themselves use this overload and pass
     * the batch flag explicitly.
     */
    public List<String> getActiveOrganizationIds(boolean batch) {
        return getMapperWithCurrentContext(batch).getActiveOrganizationIds();
    }
}
