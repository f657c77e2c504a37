// Stand-in for the server platform's RecoveryLauncher: the command line tool for the configuration.
package com.inet.config.recovery;

import com.inet.config.ConfigurationManager;

/**
 * A command line tool: {@link #mainLoop(String[])} starts the configuration and runs the commands
 * of the arguments one after the other. Subclasses add commands in {@link #consumeArgs(String[], int)}.
 */
public class RecoveryLauncher {

    /**
     * Runs the commands of the arguments; without arguments the help is printed.
     * @param args the arguments
     * @throws Exception if a command fails
     */
    public void mainLoop( String[] args ) throws Exception {
        start();
        if( args.length == 0 ) {
            printHelp();
            return;
        }
        int i = 0;
        while( i < args.length ) {
            i = consumeArgs( args, i );
        }
    }

    /**
     * Starts the configuration.
     * @throws Exception if it can't be started
     */
    protected void start() throws Exception {
        System.out.println( "Configuration: " + ConfigurationManager.getInstance().getCurrent() );
    }

    /**
     * Runs one command: this base knows only "-help"; other arguments are reported as unknown.
     * @param args the arguments
     * @param startarg the index of the command
     * @return the index after the command and its arguments
     * @throws Exception if the command fails
     */
    protected int consumeArgs( String[] args, int startarg ) throws Exception {
        String cmd = args[startarg];
        if( !cmd.equalsIgnoreCase( "-help" ) && !cmd.equals( "-?" ) ) {
            System.err.println( "Unknown command: " + cmd );
        }
        printHelp();
        return args.length;
    }

    /**
     * Prints the help.
     */
    protected void printHelp() {
        System.out.println( "-help | Prints this help" );
    }
}
