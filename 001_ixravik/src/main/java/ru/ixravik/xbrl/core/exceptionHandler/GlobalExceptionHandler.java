/*
 * Turns three kinds of exceptions raised while handling web requests into HTTP 400 responses whose
 * body is an ErrorResponse. As a ControllerAdvice with highest precedence, it is consulted before
 * other advice beans for these types, while the inherited ResponseEntityExceptionHandler covers
 * Spring's standard MVC exceptions. The XBRLCoreException path resolves a localized message from a
 * key; the mapping and template paths pass the exception's own message through unchanged.
 */
package ru.ixravik.xbrl.core.exceptionHandler;

import java.time.LocalDateTime;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

import ru.ixravik.xbrl.core.exception.MappingNotFoundException;
import ru.ixravik.xbrl.core.service.printtemplate.exception.TemplateXmlException;

@ControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
public class GlobalExceptionHandler extends ResponseEntityExceptionHandler {


    /**
     * Resolves the message key carried by each XBRLCoreException into text for the locale of the
     * current request.
     */
    @Autowired
    private MessageSource messageSource;

    @ExceptionHandler(XBRLCoreException.class)
    public ResponseEntity<ErrorResponse> handleBusinessException(XBRLCoreException ex, HttpServletRequest request) {
        // The key itself is given as the default message, so a key missing from the message
        // bundles shows up as the raw key in the response rather than failing the lookup.
        String message = messageSource.getMessage(ex.getMessageKey(), ex.getArgs(), ex.getMessageKey(), LocaleContextHolder.getLocale());

        // This five-argument form adds the time of the error and the request URI; the two handlers
        // below use the three-argument ErrorResponse constructor without them.
        ErrorResponse error = new ErrorResponse(
                LocalDateTime.now(),
                HttpStatus.BAD_REQUEST.value(),
                "XBRL core Error",
                message,
                request.getRequestURI()
        );
        return new ResponseEntity<>(error, HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(MappingNotFoundException.class)
    public ResponseEntity<ErrorResponse> handleMappingNotFoundException(MappingNotFoundException ex) {
        System.out.println("Сработал глобальный перехватчик");
        // The exception message goes out as is, with no MessageSource lookup, so its language is
        // whatever the thrower wrote.
        ErrorResponse error = new ErrorResponse(
                HttpStatus.BAD_REQUEST.value(),
                "Ресурс не найден",
                ex.getMessage()
        );
        return new ResponseEntity<>(error, HttpStatus.BAD_REQUEST);
    }

    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ExceptionHandler(TemplateXmlException.class)
    public ResponseEntity<ErrorResponse> handleResourceNotFoundException(TemplateXmlException ex) {
        System.out.println("Сработал глобальный перехватчик");
        ErrorResponse error = new ErrorResponse(
                HttpStatus.BAD_REQUEST.value(),
                "Ресурс не найден",
                ex.getMessage()
        );
        return new ResponseEntity<>(error, HttpStatus.BAD_REQUEST);
    }
}
