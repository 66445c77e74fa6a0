package ru.ixravik.xbrl.core.model.validation;

import lombok.Data;
import lombok.NoArgsConstructor;

import ru.ixravik.xbrl.core.model.enums.XmlContentType;

/**
 * One error of the preliminary Arelle validation, tied to a context, unit or fact of the imported
 * document.
 */
@Data
@NoArgsConstructor
public class ValidationAspectInfo {
    private String id; // id контекста или единицы измерения, имя или id факта
    private String contextRef;
    private XmlContentType contentType;
    private Integer xmlIndex; // номер тега в документе, -1 если ссылка по id
    private String message;

    public ValidationAspectInfo(ValidationAspectInfo that) {
        this.id = that.id;
        this.contextRef = that.contextRef;
        this.contentType = that.contentType;
        this.xmlIndex = that.xmlIndex;
        this.message = that.message;
    }
}
