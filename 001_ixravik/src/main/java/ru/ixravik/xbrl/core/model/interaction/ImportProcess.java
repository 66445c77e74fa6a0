package ru.ixravik.xbrl.core.model.interaction;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Процесс пакетного преобразования xlsx в xbrl: исходный файл, таксономия, статус и путь к
 * результату. Deleting a process deletes its info entries.
 */
@Data
@ToString(exclude = "infos")
@EqualsAndHashCode(exclude = "infos")
@Entity
@Table(name = "import_process")
public class ImportProcess {

    @Id
    @GeneratedValue
    private Long id;

    private String fileName;

    private String filePath;

    private String taxonomyVersion;

    private String xbrlPath;

    private ImportProcessStatus status;

    @OneToMany(fetch = FetchType.LAZY, mappedBy = "process", cascade = CascadeType.REMOVE)
    private List<ImportProcessInfo> infos = new ArrayList<>();
}
