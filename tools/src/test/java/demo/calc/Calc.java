package demo.calc;

// service endpoint interface for the Java2WSDL tests
public interface Calc extends java.rmi.Remote {
	int add(int a, int b) throws java.rmi.RemoteException;
}
