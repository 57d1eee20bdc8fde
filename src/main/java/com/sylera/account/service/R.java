package com.sylera.account.service;

public final class R {

  private R() {}

  public static final class array {
    public static int known_account_state_reader_certs = 2130903045;

    private array() {}
  }

  public static final class drawable {
    public static int account_ic_cloud_queue = 2131230843;

    public static int account_ic_warning_amber = 2131230844;

    public static int account_service_ic_ari_account = 2131230845;

    public static int auth0_error_cancel = 2131230846;

    public static int auth0_error_phone_declined = 2131230847;

    public static int auth0_error_phone_unreachable = 2131230848;

    public static int auth0_error_time_out = 2131230849;

    public static int check_circle = 2131230860;

    private drawable() {}
  }

  public static final class string {
    public static int account_connection_failed_title = 2131755035;

    public static int account_connection_get_connected = 2131755036;

    public static int account_connection_no_internet_message = 2131755037;

    public static int account_connection_no_network_message = 2131755038;

    public static int account_provisioning_failed_title = 2131755039;

    public static int account_provisioning_message = 2131755040;

    public static int account_provisioning_no_internet_message = 2131755041;

    public static int account_provisioning_no_network_message = 2131755042;

    public static int account_provisioning_restart_message = 2131755043;

    public static int account_provisioning_restart_title = 2131755044;

    public static int account_provisioning_support_message = 2131755045;

    public static int account_provisioning_support_title = 2131755046;

    public static int account_provisioning_taking_longer_message = 2131755047;

    public static int account_provisioning_taking_longer_title = 2131755048;

    public static int account_provisioning_title = 2131755049;

    public static int account_service_label = 2131755050;

    public static int account_service_read_account_state_permission_label = 2131755051;

    public static int account_service_start_permission_label = 2131755052;

    public static int auth0_deny_account_link_description = 2131755060;

    public static int auth0_deny_account_link_title = 2131755061;

    public static int auth0_deny_device_unassigned_description = 2131755062;

    public static int auth0_deny_device_unassigned_title = 2131755063;

    public static int auth0_deny_email_not_verified_description = 2131755064;

    public static int auth0_deny_email_not_verified_title = 2131755065;

    public static int auth0_deny_misconfigured_description = 2131755066;

    public static int auth0_deny_misconfigured_title = 2131755067;

    public static int auth0_deny_pairing_restart_description = 2131755068;

    public static int auth0_deny_pairing_restart_title = 2131755069;

    public static int auth0_deny_provision_description_format = 2131755070;

    public static int auth0_deny_provision_title = 2131755071;

    public static int auth0_deny_service_unavailable_description = 2131755072;

    public static int auth0_deny_service_unavailable_title = 2131755073;

    public static int auth0_deny_workspace_access_description_format = 2131755074;

    public static int auth0_deny_workspace_access_title = 2131755075;

    public static int auth0_deny_workspace_scope_description = 2131755076;

    public static int auth0_deny_workspace_scope_title = 2131755077;

    public static int auth0_deny_workspace_swap_description = 2131755078;

    public static int auth0_deny_workspace_swap_title = 2131755079;

    public static int auth0_enter_code = 2131755080;

    public static int auth0_login_error_description = 2131755081;

    public static int auth0_login_error_title = 2131755082;

    public static int auth0_login_phone_declined_error_description = 2131755083;

    public static int auth0_login_phone_declined_error_title = 2131755084;

    public static int auth0_login_phone_unreachable_error_title = 2131755085;

    public static int auth0_login_timed_out_title = 2131755086;

    public static int auth0_logo_content_description = 2131755087;

    public static int auth0_navigate_to = 2131755088;

    public static int auth0_restart_login = 2131755089;

    public static int auth0_use_companion_app = 2131755090;

    public static int auth0_use_keyboard = 2131755091;

    public static int auth0_welcome_login_successful_description_anonymous = 2131755092;

    public static int auth0_welcome_login_successful_description_format = 2131755093;

    public static int auth0_welcome_login_successful_title = 2131755094;

    public static int companion_app_cancel_request = 2131755134;

    public static int companion_app_confirm_description = 2131755135;

    public static int companion_app_confirm_title = 2131755136;

    public static int companion_app_connect_your_device = 2131755137;

    public static int companion_app_download_prompt = 2131755138;

    public static int companion_app_download_url = 2131755139;

    public static int companion_app_install_the_app_on_your_phone = 2131755140;

    public static int companion_app_log_in_to_ari = 2131755141;

    public static int companion_confirm_cancel = 2131755142;

    public static int companion_confirm_subtitle_format = 2131755143;

    public static int companion_confirm_title = 2131755144;

    public static int companion_confirm_yes = 2131755145;

    public static int companion_status_awaiting_phone = 2131755146;

    public static int companion_status_finish_on_phone = 2131755147;

    public static int companion_status_finishing = 2131755148;

    public static int companion_status_offline = 2131755149;

    public static int companion_status_success_anonymous = 2131755150;

    public static int companion_status_success_format = 2131755151;

    public static int device_account_label = 2131755157;

    public static int enrollment_confirm_accept = 2131755159;

    public static int enrollment_confirm_decline = 2131755160;

    public static int enrollment_confirm_known_plan_description_format = 2131755161;

    public static int enrollment_confirm_title = 2131755162;

    public static int enrollment_confirm_unknown_plan_description = 2131755163;

    public static int enrollment_continue = 2131755164;

    public static int enrollment_elsewhere_known_workspace_description_format = 2131755165;

    public static int enrollment_elsewhere_title = 2131755166;

    public static int enrollment_elsewhere_unknown_workspace_description_format = 2131755167;

    public static int enrollment_not_permitted_description_format = 2131755168;

    public static int enrollment_not_permitted_title = 2131755169;

    public static int enrollment_submitting_title = 2131755170;

    public static int loading_description = 2131755235;

    public static int login_activity_label = 2131755226;

    public static int logout_activity_label = 2131755227;

    public static int logout_error_description = 2131755228;

    public static int logout_error_title = 2131755229;

    public static int logout_success_title = 2131755230;

    public static int provisioning_activity_label = 2131755399;

    public static int support_email = 2131755414;

    public static int user_account_label = 2131755421;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131820555;

    private style() {}
  }

  public static final class xml {
    public static int device_authenticator = 2131951618;

    public static int user_authenticator = 2131951620;

    private xml() {}
  }
}
