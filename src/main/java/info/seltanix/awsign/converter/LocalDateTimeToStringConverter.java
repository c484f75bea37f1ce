/*
 * Spring converter that renders a LocalDateTime as fixed-width digits, date and time joined by one
 * underscore, so file names sort by time.
 */
package info.seltanix.awsign.converter;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.core.convert.converter.Converter;

/**
 * Formats date-times for file names ({@code yyyyMMdd_HHmmss}).
 */
public class LocalDateTimeToStringConverter implements Converter<LocalDateTime, String>
{
    /**
     * HH is the 0 to 23 hour clock, so afternoon times never repeat morning ones.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    @Override
    public String convert(final LocalDateTime source)
    {
        return FORMATTER.format(source);
    }
}
