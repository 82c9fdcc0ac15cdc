package com.dravanex.qnble.scanner;

class RescanTask implements Runnable {
   final StateReceiver stateReceiver;

   RescanTask(StateReceiver stateReceiver) {
       this.stateReceiver = stateReceiver;
   }

   @Override
   public void run() {
       // Uses the manager's current isNotCheckGPS value at run time.
       stateReceiver.scanManager.startScan(stateReceiver.scanManager.isNotCheckGPS);
   }
}
