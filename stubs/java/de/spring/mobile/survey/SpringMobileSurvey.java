/*
 * Stand-in for the survey part of the spring mobile measurement SDK (tracking), which no registry
 * serves: the app only names the type.
 */
package de.spring.mobile.survey;

public class SpringMobileSurvey {
}
