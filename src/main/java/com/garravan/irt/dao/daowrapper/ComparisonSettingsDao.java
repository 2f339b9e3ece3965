/*
 * Comparison settings access: a criteria search, plus a read and an update of the settings data by
 * id and organization, each routed through the mapper picked for useBatch and the transaction.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ComparisonSettingsSearchCriteria;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.ComparisonSettingsData;
import com.garravan.irt.dao.ComparisonSettingsMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ComparisonSettingsDao extends AbstractDao<ComparisonSettingsMapper> {

    public ComparisonSettingsDao(
        ComparisonSettingsMapper mapper,
        @Qualifier("batchComparisonSettingsMapper") ComparisonSettingsMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<ComparisonSettings> searchByCriteria(ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).searchByCriteria(comparisonSettingsSearchCriteria);
    }

    /**
     * Returns null when no row matches, as MyBatis does for a single-object select.
     */
    public ComparisonSettingsData selectComparisonSettingsDataById(String id, String organizationId, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).selectComparisonSettingsDataById(id, organizationId);
    }

    /**
     * If the chosen mapper is the batch one, the update waits for the flush and the returned int
     * is not a row count.
     */
    public int updateComparisonSettingsData(ComparisonSettingsData comparisonSettingsData, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).updateComparisonSettingsData(comparisonSettingsData);
    }
}
