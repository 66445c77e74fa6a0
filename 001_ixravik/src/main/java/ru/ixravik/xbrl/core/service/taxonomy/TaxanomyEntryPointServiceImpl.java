package ru.ixravik.xbrl.core.service.taxonomy;

import org.apache.commons.io.FilenameUtils;
import org.springframework.stereotype.Service;

@Service
public class TaxanomyEntryPointServiceImpl implements TaxanomyEntryPointService {

    /**
     * Имя файла xsd точки входа без пути, например "ep_form.xsd" для ".../ep/ep_form.xsd".
     */
    public String getEntryPointNameXsd(String pathToXsd) {
        return FilenameUtils.getName(pathToXsd);
    }
}
