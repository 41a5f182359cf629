package net.quaritor.mobicontrol.ui.enrollment;

/**
 * Receives the outcome of the enrollment form: a validation error text, or a validated model to
 * enroll with an enrollment ID or with a deployment server address.
 */
public interface EnrollmentFormListener {

    void onValidationError(String errorMessage);

    void onIdEnrollment(EnrollmentModel results);

    void onDeploymentServerEnrollment(EnrollmentModel results);
}
