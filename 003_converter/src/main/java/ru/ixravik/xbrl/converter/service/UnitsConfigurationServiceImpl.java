/*
 * Stores and applies unit settings (currency code plus decimals and precision for monetary, share,
 * decimal and integer facts) for a whole report or for a single role. Lookups prefer a role's
 * settings, then the report's, and fall back to unsaved defaults. Every update goes through save,
 * which copies the new values into the stored entity. It then either checks existing facts against
 * them or, when updateFacts is set, rewrites those facts and the role settings. Facts are reached
 * by walking every cell of a role's table view, resolving its context and loading the stored
 * value, and each successful update ends by clearing units no longer in use.
 */
package ru.ixravik.xbrl.converter.service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.UnitsConfigException;
import ru.ixravik.xbrl.converter.exception.UnitsConfigRoleChangesException;
import ru.ixravik.xbrl.converter.model.UnitsConfiguration;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.Fact;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.converter.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValueId;
import ru.ixravik.xbrl.converter.repository.UnitsConfigurationRepository;
import ru.ixravik.xbrl.converter.service.import_export.EditXbrlService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlValueCrudService;
import ru.ixravik.xbrl.converter.utils.LruCache;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.TableLinkViewUtils;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.TopHeaderModel;

@Service
public class UnitsConfigurationServiceImpl implements UnitsConfigurationService {
    private static final Logger log = LoggerFactory.getLogger(UnitsConfigurationServiceImpl.class);

    @Autowired
    private UnitsConfigurationRepository unitsConfigurationRepository;
    @Autowired
    private UnitService unitService;
    @Autowired
    private TableLinkBaseDataService tableLinkBaseDataService;//для редактирования фактов
    @Autowired
    private EditXbrlService editXbrlService;//для редактирования фактов
    @Autowired
    private XbrlValueCrudService xbrlValueCrudService;
    @Autowired
    private XbrlReportService xbrlReportService;
    
    @Autowired
    private XbrlPackageService xbrlPackageService;
        
    /**
     * Role settings win when a role is given and has a stored configuration; otherwise the report
     * lookup answers, and since that never returns null, neither does this method.
     */
    @Override
    @Transactional(value = "cacheTransactionManager",readOnly=true)
    public UnitsConfiguration findByRoleOrReport(XbrlReport xbrlReport, XbrlReportRole xbrlReportRole){
        UnitsConfiguration unitsConfiguration = null;
        if (xbrlReportRole != null){
            unitsConfiguration = this.findByXbrlReportRole(xbrlReportRole);
        }
        if (unitsConfiguration == null){
            unitsConfiguration = this.findByXbrlReport(xbrlReport);
        }
        return unitsConfiguration;
    }


    /**
     * Returns the stored report configuration, or a fresh default that is not saved here: RUB with
     * 2 decimals, shares and decimal numbers with 2, integers with 0, all precisions null. save
     * treats a configuration without an id as not yet stored.
     */
    @Override
    @Transactional(value = "cacheTransactionManager",readOnly=true)
    public UnitsConfiguration findByXbrlReport(XbrlReport xbrlReport) {
        UnitsConfiguration unitsConfiguration = unitsConfigurationRepository.findByXbrlReport(xbrlReport);
        if (unitsConfiguration != null){
            return unitsConfiguration;
        }
        unitsConfiguration = new UnitsConfiguration();
        unitsConfiguration.setCurrency("RUB");
        unitsConfiguration.setCurrencyDecimals(2);
        unitsConfiguration.setCurrencyPrecision(null);

        unitsConfiguration.setSharesDecimals(2);
        unitsConfiguration.setSharesPrecision(null);

        unitsConfiguration.setIntegerDecimals(0);
        unitsConfiguration.setIntegerPrecision(null);

        unitsConfiguration.setDecimalDecimals(2);
        unitsConfiguration.setDecimalPrecision(null);
        return unitsConfiguration;

    }

    /**
     * Loads every configuration and returns the first whose role system id equals the role's, or
     * null when none matches, so the cost grows with the number of stored configurations. The role
     * and its system id must not be null, since both are dereferenced directly.
     */
    @Override
    @Transactional(value = "cacheTransactionManager",readOnly=true)
    public UnitsConfiguration findByXbrlReportRole(XbrlReportRole xbrlReportRole) {
        List<UnitsConfiguration> iterator = unitsConfigurationRepository.findAll();
        for (UnitsConfiguration unitsConfiguration : iterator){
            if (xbrlReportRole.getSystemId().equals(unitsConfiguration.getXbrlReportRoleSystemId())){
                return unitsConfiguration;
            }
        }
        return null;
    }

    /**
     * With updateFacts false the call only validates and may throw UnitsConfigRoleChangesException
     * naming the roles that disagree; with true it rewrites facts and role settings. The report
     * must have an id.
     */
    @Override
    @Transactional(value = "cacheTransactionManager")
    public void updateUnitsConfigurationForReport(XbrlReport xbrlReport, UnitsConfiguration unitsConfiguration, Boolean updateFacts) throws UnitsConfigRoleChangesException {
    	// UnitsConfigRoleChangesException reaches the caller as is. Any other failure is logged and
    	// rethrown.
    	try {
	        save(xbrlReport, null, unitsConfiguration, updateFacts);
	    }catch (UnitsConfigRoleChangesException ex) {
	    	throw ex;
	    }catch(Exception e) {
	    	log.error("FAILED TO UPDATE UNITS CONFIGURATION FOR REPORT", e);
	    	throw e;
	    }
    }

    /**
     * Same flow for one role: the role must have an id, and its system id is written into the
     * passed configuration before saving.
     */
    @Override
    @Transactional(value = "cacheTransactionManager")
    public void updateUnitsConfigurationForReportRole(XbrlReportRole xbrlReportRole, UnitsConfiguration unitsConfiguration,Boolean updateFacts) throws UnitsConfigRoleChangesException {
    	// As for reports, UnitsConfigRoleChangesException reaches the caller as is. Other failures
    	// are logged and rethrown.
    	try {
	        save(null, xbrlReportRole, unitsConfiguration, updateFacts);
    	}catch (UnitsConfigRoleChangesException ex) {
	    	throw ex;
	    }catch(Exception e) {
	    	log.error("FAILED TO UPDATE UNITS CONFIGURATION FOR ROLE", e);
	    	throw e;
	    }
    }
           
    @Override
    public void clearRoleConnection() {
    }
    
    @Override
    public void restoreRoleConnection() {
    }

    /**
     * At least one of report and role must carry an id, otherwise IllegalArgumentException. The
     * stored entity for the target is loaded or created, receives the unit fields, and is checked
     * and saved by the report or role branch. updateFacts is unboxed further down, so a null value
     * fails with NullPointerException.
     */
    private void save(XbrlReport report,XbrlReportRole role, UnitsConfiguration unitsConfiguration, Boolean updateFacts) throws UnitsConfigRoleChangesException {
    	boolean rep = ((report != null) && (report.getId() != null));
    	boolean rol = ((role != null) && (role.getId() != null));
        if (!rep && !rol) {
            throw new IllegalArgumentException("report or role must be specified");
        }
        
        // The caller's configuration object also receives the role's system id.
        if (rol) {
        	unitsConfiguration.setXbrlReportRoleSystemId(role.getSystemId());
        }
                
        UnitsConfiguration currentConfig = rep ? findByXbrlReport(report) : findByXbrlReportRole(role);
        // A missing or id-less default configuration is replaced by a new entity bound to the
        // report, or to the role by system id, so the later save inserts a new row.
        if  (currentConfig == null || currentConfig.getId() == null) {
        	currentConfig = new UnitsConfiguration();        	
            if (rep) {
            	currentConfig.setXbrlReport(report);
            } else {            
            	currentConfig.setXbrlReportRoleSystemId(role.getSystemId());
            }
        }
        // From here on the incoming configuration is only read: it is compared in checkRoles and
        // copied into role settings, while currentConfig is what gets saved.
        this.copyLocalDataFields(unitsConfiguration, currentConfig);
        // The branch follows whether role is null, not the id checks above: a report call lands in
        // the report branch, a role call in the role branch.
        if (role == null) {
        	checkAndUpdateReportUnits(report, unitsConfiguration, updateFacts, currentConfig);
        }
        else {
        	checkAndUpdateRoleUnits(report, role, updateFacts, currentConfig);
        }

        // Reached only when neither branch threw.
        unitService.clearUnusedXbrlUnits(); 
    }
 
    /**
     * Checks (updateFacts false) or rewrites (true) every stored fact of the role. Any fact that
     * disagrees with the new settings blocks the update with the role's title; in rewrite mode
     * nothing is collected, so the configuration is always saved.
     */
    private void checkAndUpdateRoleUnits(XbrlReport report, XbrlReportRole role, Boolean updateFacts, UnitsConfiguration currentConfig) throws UnitsConfigRoleChangesException {   	
        List<XbrlValue> xbrlValues = new ArrayList<XbrlValue>(); 
        this.updateAllFactsByRole(report, role, currentConfig, updateFacts, xbrlValues);
    	if (CollectionUtils.isNotEmpty(xbrlValues)) {
    		throw new UnitsConfigRoleChangesException(role.getTitle());
    	}
    	
    	unitsConfigurationRepository.save(currentConfig);
    	
    }
    
    /**
     * Validation mode collects the titles of roles whose facts or own settings differ and throws
     * if there are any. In rewrite mode, facts and role settings are already rewritten inside
     * checkFactsAndRoles and the returned text is ignored. The report configuration is then saved,
     * and unitService updates all facts of the report with it.
     */
    private void checkAndUpdateReportUnits(XbrlReport report, UnitsConfiguration unitsConfiguration, Boolean updateFacts, UnitsConfiguration currentConfig) throws UnitsConfigRoleChangesException {    	
    	
        String roleDifferent = this.checkFactsAndRoles(report, unitsConfiguration, updateFacts, currentConfig);
    	if (StringUtils.isNotBlank(roleDifferent) && !updateFacts) {
    		throw new UnitsConfigRoleChangesException(roleDifferent);
    	}
    		                    
        
    	unitsConfigurationRepository.save(currentConfig); 
        // Runs after the save, with the same entity that was just stored.
        unitService.updateAllFacts(report.getId(),currentConfig);
    }
    
    /**
     * Builds the text listing differing roles. For each role of the report, if any of its facts
     * fails checkFact, its title plus a line-break tag is added and its stored settings are not
     * compared; otherwise checkRoles compares them. Example: role A with a mismatched fact and
     * role B with different settings give "A<br/>B; ". In rewrite mode no fact is collected, so
     * only checkRoles adds titles.
     */
    private String checkFactsAndRoles(XbrlReport report, UnitsConfiguration unitsConfiguration, Boolean updateFacts, UnitsConfiguration currentConfig) {    	
    	
    	StringBuilder roleDifferent = new StringBuilder();
    	System.out.println("checkFactsAndRoles:start");
    	List<XbrlReportRole> roles = report.getXbrlReportRoles();
        for (XbrlReportRole r : roles){
        	System.out.println("checkFactsAndRoles:"+r.getTitle());
        	List<XbrlValue> xbrlValues = new ArrayList<XbrlValue>();
        	//проверяем все факты в роли отчета
        	this.updateAllFactsByRole(report, r, currentConfig, updateFacts, xbrlValues);
        	if (CollectionUtils.isNotEmpty(xbrlValues)) {
        		roleDifferent.append(r.getTitle()).append("<br/>");
        		continue;
        	}
            
    		//если факты там совпадали, то далее проверка ролей по конфигурации
            
            this.checkRoles(unitsConfiguration, updateFacts, roleDifferent, r);          
        }
    	System.out.println("checkFactsAndRoles:end");
        return roleDifferent.toString();
    }

	/**
	 * Finds the role's stored configuration by scanning all of them; if several share the system
	 * id, the last one wins. A difference in any of the nine fields, compared null-safely, adds
	 * the title followed by "; ", and in rewrite mode that configuration is overwritten. A role
	 * without one gets a new configuration only in rewrite mode, and that case adds nothing to the
	 * text.
	 */
	private void checkRoles(UnitsConfiguration unitsConfiguration, Boolean updateFacts, StringBuilder roleDifferent,
			XbrlReportRole r) {
		UnitsConfiguration roleConfig = null;
		Iterator<UnitsConfiguration> iterator = unitsConfigurationRepository.findAll().iterator();
		while (iterator.hasNext()){
		    UnitsConfiguration unitsConfiguration1 = iterator.next();
		    if (r.getSystemId().equals(unitsConfiguration1.getXbrlReportRoleSystemId())){
		        roleConfig = unitsConfiguration1;
		    }
		}
		if (roleConfig != null){
		    //если есть конфигурация у роли
		    if (
		            !Objects.equals(roleConfig.getCurrency(), unitsConfiguration.getCurrency())||
		                    !Objects.equals(roleConfig.getCurrencyPrecision(), unitsConfiguration.getCurrencyPrecision())||
		                    !Objects.equals(roleConfig.getCurrencyDecimals(), unitsConfiguration.getCurrencyDecimals())||
		                    !Objects.equals(roleConfig.getDecimalPrecision(), unitsConfiguration.getDecimalPrecision())||
		                    !Objects.equals(roleConfig.getDecimalDecimals(), unitsConfiguration.getDecimalDecimals())||
		                    !Objects.equals(roleConfig.getIntegerDecimals(), unitsConfiguration.getIntegerDecimals())||
		                    !Objects.equals(roleConfig.getIntegerPrecision(), unitsConfiguration.getIntegerPrecision())||
		                    !Objects.equals(roleConfig.getSharesDecimals(), unitsConfiguration.getSharesDecimals())||
		                    !Objects.equals(roleConfig.getSharesPrecision(), unitsConfiguration.getSharesPrecision())
		    ){
		        roleDifferent.append(r.getTitle()).append("; ");
		        if (updateFacts){ //пишем конфигурацию для роли
		        	this.copyAndSafeConfigRole(unitsConfiguration, roleConfig);                    
		        }
		    }
		}else{
		    if (updateFacts){ //пишем конфигурацию для роли
		        roleConfig = new UnitsConfiguration();
		        roleConfig.setXbrlReportRoleSystemId(r.getSystemId());
		        this.copyAndSafeConfigRole(unitsConfiguration, roleConfig);       
		    }
		}
	}

	/**
	 * Copies the unit fields into the role configuration and saves it at once.
	 */
	private void copyAndSafeConfigRole(UnitsConfiguration unitsConfiguration, UnitsConfiguration roleConfig) {
		this.copyLocalDataFields(unitsConfiguration, roleConfig);				                        
		unitsConfigurationRepository.save(roleConfig);
	}

	/**
	 * Visits each stored fact of the role. Validation mode adds facts failing checkFact to
	 * xbrlValues; rewrite mode refills each fact from currentConfig and updates it. The role is
	 * reloaded by id and its own report is used instead of the report argument, which is null on
	 * the role-update path. A role that cannot be found is logged and treated as having no facts.
	 */
	private void updateAllFactsByRole(XbrlReport report, XbrlReportRole role, UnitsConfiguration currentConfig, Boolean updateFacts, List<XbrlValue> xbrlValues) {
		try {
			XbrlReportRole xbrlReportRole = xbrlReportService.findReportRole(role.getId());
			XbrlReport xbrlReport = xbrlReportRole.getXbrlReport();
			
			this.iterateTablelinkbaseValues(xbrlReport, xbrlReportRole, xbrlValue -> {    	            	
	        	if (!updateFacts) { //первоначально проверка фактов, которые в роли на соответсвие новой конфигурации
	            	if (!this.checkFact(xbrlValue, currentConfig)) { //если не подошли, фиксируем их список
	            		xbrlValues.add(xbrlValue);
	            	} 
	            }else {
	            	unitService.fillValue(xbrlReport.getId(),xbrlValue, currentConfig);
	            	xbrlValueCrudService.update(xbrlValue); //пересохраняем с новой конфигурацией
	            }
	        });
		} catch (NotFoundException e) {
			log.error(ExceptionUtils.getStackTrace(e));
		}
	}
    
    /**
     * Compares the fact's precision and decimals with the settings for its data type; monetary
     * facts also compare their unit with the currency code. Any other data type passes, so it
     * never blocks an update.
     */
    private boolean checkFact(XbrlValue xbrlValue, UnitsConfiguration currentConfig){
        switch (xbrlValue.getDataType()){
            case MONETARY:
                return xbrlValue.getPrecision() == currentConfig.getCurrencyPrecision() &&
                        xbrlValue.getDecimals() == currentConfig.getCurrencyDecimals() &&
                        xbrlValue.getXbrlUnit().equals(currentConfig.getCurrency());
            case SHARES:
                return xbrlValue.getPrecision() == currentConfig.getSharesPrecision() &&
                        xbrlValue.getDecimals() == currentConfig.getSharesDecimals();
            case DECIMALS:
                return xbrlValue.getPrecision() == currentConfig.getDecimalPrecision() &&
                        xbrlValue.getDecimals() == currentConfig.getDecimalDecimals();
            case INTEGER:
                return xbrlValue.getPrecision() == currentConfig.getIntegerPrecision() &&
                        xbrlValue.getDecimals() == currentConfig.getIntegerDecimals();
            default:
                return true;
        }
    }
    
    /**
     * Walks the cells of the role's table view and hands each stored value to the consumer. For
     * each cell, the role id and title are set and a context is resolved in the report from the
     * cell's aspects and the view's default dimensions. The value is then loaded by concept,
     * report id and context id. Cells with no context, no concept or no stored value are skipped.
     * Any failure, including one thrown by the consumer, is logged and turned into
     * UnitsConfigException, which ends the walk.
     */
    private void iterateTablelinkbaseValues(XbrlReport report, XbrlReportRole role, Consumer<XbrlValue> xbrlValueConsumer) {
        try {
        //1.Находим фактические значения по лентам для конкретного сочетания rfrr+report///  
            TLBUiModel tlbUiModel = tableLinkBaseDataService.getTableLinkBaseUIFrom(role);
            Map<String, String> dimensionsDefault = tlbUiModel.getDimensionsDefault();
            //2.Для каждого значения находим контекст
            this.iterateTableLinkbaseFacts(tlbUiModel, aspectCellData -> {
                aspectCellData.setRoleId(role.getId());
                aspectCellData.setRoleLabel(role.getTitle());
                String contextId = editXbrlService.findContext(report, aspectCellData, dimensionsDefault, new LruCache<>(5000), false);
                if (contextId == null) return;
                AspectData concept = aspectCellData.getConcept();
                if (concept == null) return;
                //3.Формируем идентификатор значения
                XbrlValueId xbrlValueId = new XbrlValueId(concept.getAspectValue(), report.getId(), contextId);
                //4.Проверяем загруженность по таблице xbrl_values
                XbrlValue xbrlValue = xbrlValueCrudService.find(xbrlValueId);
                if (xbrlValue != null){ 
                	xbrlValueConsumer.accept(xbrlValue);
                }
            });
        } catch (Exception e) {
        	log.error(ExceptionUtils.getStackTrace(e));
        	throw new UnitsConfigException();
        }
    } 
    
    /**
     * Emits one AspectCellData per filled cell: for each period level, Z level, unwound row and
     * leaf column, a cell exists when the row's fact map has the column's data field. Its aspect
     * list is period, then Z, then the row's full list, then the column's full list. Example: 3
     * rows and 4 leaf columns give 12 lookups, and only those with a fact are passed on.
     */
    private void iterateTableLinkbaseFacts(TLBUiModel tlbUiModel, Consumer<AspectCellData> aspectCellDataConsumer) {
        List<ColumnHeader> columnLeaves = TopHeaderModel.getLeaves(tlbUiModel.getColumnList(), true);
        // Called before the loops that read each column header's full aspect list.
        TopHeaderModel.buildColumnAspectsMap(tlbUiModel.getColumnList(), null);

        tlbUiModel.getPeriodLevelList().forEach(periodLevel -> {
            periodLevel.getZLevelList().forEach(zLevel -> {

                //---узлы оси Y таблицы-----------------------------------------------------------
                //1 уровень - Z аспекты, которые выше по оси Z заранее известны и никогда не меняются. Их изменения в UI не приходят
                //2 уровень - Y аспекты - могут быть 1 - для UPD, 2 - Y аспекты общие по некоторым строкам, 3 - Y аспекты, относящиеся к каждой ячейке. Приходят из UI НЕ
                //3 уровень - Y аспекты, относящиеся к строке - приходят из UI YLevel (инфа из YLevel -> PeriodLevel -> ZLevel -> XLevel (столбцы) --> FACT (ячейка))
                List<YLevel> yLevelsUnwinded = TableLinkViewUtils.unwindYlevels(zLevel.getYLevelList());
                // Runs on the nested row tree before the loop below reads each unwound row's full
                // aspect list.
                YLevel.collectFullAspectListForEachYLevel(zLevel.getYLevelList(), null);

                IntStream.range(0, yLevelsUnwinded.size()).forEach(yIndex -> { //строки в отображении
                    YLevel yLevel = yLevelsUnwinded.get(yIndex);
                    
                    IntStream.range(0, columnLeaves.size()).forEach(xIndex -> { //столбцы в отображении                        
                        ColumnHeader columnHeader = columnLeaves.get(xIndex);
                        
                        String dataField = columnHeader.getDataField(); //имя атрибута #yyyyyyy по-сути там идентификатор ячейки
                        
                        Map<String, Fact> factMap = yLevel.getFactMap();                        
                        if(factMap.containsKey(dataField)) {  
                        	AspectCellData aspectCellData = new AspectCellData(); 
                        	// Each cell gets a fresh list, so aspects of one cell never leak into
                        	// the next.
                        	aspectCellData.setAspectDataList(new ArrayList<>());
                            aspectCellData.setCellValue(factMap.get(dataField).getValue());                                   
                            aspectCellData.getAspectDataList().addAll(periodLevel.getAspectDataList());
                            aspectCellData.getAspectDataList().addAll(zLevel.getAspectDataList());
                            aspectCellData.getAspectDataList().addAll(yLevel.getFullAspectDataList());
                            aspectCellData.getAspectDataList().addAll(columnHeader.getFullAspectDataList());
                            aspectCellDataConsumer.accept(aspectCellData);
                        }
                    });//column
                });//row
            });//zLevelList
        });//periodLevelList
    }          
    
    /**
     * Copies the currency code and the decimals and precision for all four kinds; ids, the report
     * link and the role system id on dest stay untouched.
     */
    private void copyLocalDataFields(UnitsConfiguration source, UnitsConfiguration dest) {
    	dest.setCurrency(source.getCurrency());
    	dest.setCurrencyPrecision(source.getCurrencyPrecision());
    	dest.setCurrencyDecimals(source.getCurrencyDecimals());
    	dest.setSharesPrecision(source.getSharesPrecision());            
    	dest.setSharesDecimals(source.getSharesDecimals());            
    	dest.setDecimalPrecision(source.getDecimalPrecision());            
    	dest.setDecimalDecimals(source.getDecimalDecimals());            
    	dest.setIntegerPrecision(source.getIntegerPrecision());        
    	dest.setIntegerDecimals(source.getIntegerDecimals()); 
    }
}
