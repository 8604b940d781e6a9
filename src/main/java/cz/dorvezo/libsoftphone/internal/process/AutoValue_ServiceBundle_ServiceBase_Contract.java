/*
 * Immutable value pairing a ServiceBundle.ServiceBase subclass with a restart flag, as the
 * concrete implementation of ServiceBundle.ServiceBase.Contract. The constructor rejects a null
 * service. Equality compares both fields against any Contract implementation through its getters,
 * and hashCode mixes the same two fields.
 */
package cz.dorvezo.libsoftphone.internal.process;

final class AutoValue_ServiceBundle_ServiceBase_Contract extends ServiceBundle.ServiceBase.Contract {

  private final Class<? extends ServiceBundle.ServiceBase> service;
  private final boolean restartEnabled;

  AutoValue_ServiceBundle_ServiceBase_Contract(
      Class<? extends ServiceBundle.ServiceBase> service,
      boolean restartEnabled) {
    if (service == null) {
      throw new NullPointerException("Null service");
    }
    this.service = service;
    this.restartEnabled = restartEnabled;
  }

  @Override
  public Class<? extends ServiceBundle.ServiceBase> getService() {
    return service;
  }

  @Override
  public boolean getRestartEnabled() {
    return restartEnabled;
  }

  @Override
  public String toString() {
    return "Contract{"
        + "service=" + service + ", "
        + "restartEnabled=" + restartEnabled
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ServiceBundle.ServiceBase.Contract) {
      ServiceBundle.ServiceBase.Contract that = (ServiceBundle.ServiceBase.Contract) o;
      // Uses the other object's getters, so it compares correctly against any Contract
      // implementation and not only this class.
      return this.service.equals(that.getService())
          && this.restartEnabled == that.getRestartEnabled();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    // Each field is folded in by multiplying by 1000003 and XOR-ing, so a different order or value
    // of fields gives a different hash.
    h *= 1000003;
    h ^= service.hashCode();
    h *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    h ^= restartEnabled ? 1231 : 1237;
    return h;
  }

}
