/*
 * Creates a new JavaMailSender on each call from the given mail settings, with UTF-8 as its
 * default encoding. Property keys are built from the protocol name, so for protocol smtp they are
 * mail.smtp.auth and mail.smtp.starttls.enable.
 */
package com.garravan.irt.email.factory;

import com.garravan.irt.service.MailPropertiesService.MailProperties;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.stereotype.Component;

/**
 * Builds a mail sender for the SMTP server that the given settings name.
 */
@Component
public class EmailSenderFactory {

    public JavaMailSender createEmailSender(MailProperties mailProperties) {
        JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
        mailSender.setHost(mailProperties.getHost());
        mailSender.setPort(mailProperties.getPort());
        mailSender.setProtocol(mailProperties.getProtocol());
        mailSender.setDefaultEncoding("UTF-8");
        Properties javaMailProperties = new Properties();
        // the server is asked to log in only when a user is set
        if (StringUtils.isNotBlank(mailProperties.getUsername())) {
            mailSender.setUsername(mailProperties.getUsername());
            mailSender.setPassword(mailProperties.getPassword());
            javaMailProperties.put("mail." + mailProperties.getProtocol() + ".auth", "true");
        }
        // The STARTTLS property is always set, to "true" or "false", whether or not a user is
        // given.
        javaMailProperties.put("mail." + mailProperties.getProtocol() + ".starttls.enable", String.valueOf(mailProperties.isEnableStartTls()));
        mailSender.setJavaMailProperties(javaMailProperties);
        return mailSender;
    }
}
