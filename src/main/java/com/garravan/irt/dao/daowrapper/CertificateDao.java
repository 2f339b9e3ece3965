/*
 * Certificate access for an organization with no batch flag on any method: each call uses the
 * default mapper unless the running transaction already opened a batch session, which it then
 * joins.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.Certificate;
import com.garravan.irt.dao.CertificateMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class CertificateDao extends AbstractDao<CertificateMapper> {

    public CertificateDao(CertificateMapper mapper,
                          @Qualifier("batchCertificateMapper") CertificateMapper batchMapper,
                          SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Returns an empty list, never null, when the organization has none, as MyBatis does for list
     * selects.
     */
    public List<Certificate> selectAll(String organizationId) {
        return getMapperWithCurrentContext().selectAll(organizationId);
    }

    public Certificate selectByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().selectByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Returns the count MyBatis reports; inside a batch transaction the insert is only queued and
     * the count is not a row count.
     */
    public int insert(Certificate certificate) {
        return getMapperWithCurrentContext().insert(certificate);
    }

    public int deleteByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().deleteByIdAndOrganizationId(id, organizationId);
    }
}
