/*
 * Gates the game behind an unlock code before handing over to the RaidersMIDlet start-up. The flag
 * store rms_isUnlock holds "true", "Connect", "NotConnect" or "false". On startApp, proccess reads
 * it and either starts the game at once or builds a form. A lock code is built from CONST_LOCKID
 * plus three clock digits, scrambled by convertCode and kept in rms_lockCode so it survives
 * restarts. checkUnlockCode tests an entered code against that lock code, and proccessMsg turns a
 * reply string into a new flag and screen. Every store access is an openRecStore followed by one
 * read or write on the shared rs field.
 */
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class lock_gprs extends RaidersMIDlet implements CommandListener {
    private Form fmMain;
    private Command cmdExit;
    private Command cmdUnlock;
    private Command cmdConnect;
    private TextField tfUnlockKey;
    private static final String CONST_LOCKID = "723";
    private static final String CONST_APPNAME = "FPunk Raiders";
    private static final String CONST_SERVICE_NUMBER = "5555";    
    private static String lockCode;
    private static String generatedLockCode;
    private static String unlockCode;
    private static String rms_isUnlock = "rms_isUnlock";
    private static String rms_lockCode = "rms_lockCode";
    private RecordStore rs;    
    /**
     * Once true, commandAction ignores every command.
     */
    private boolean unlock = false;
    private int digit;
    public static Display m_display;

    
    /**
     * Writing "false" makes the next proccess run take the locked path and generate a fresh lock
     * code, since the flag then matches neither "true" nor "Connect".
     */
    public void resetApplication()
    {
    	try
		{	
			openRecStore(rms_isUnlock);
			writeRecord("false");	
		}catch(Exception e){}
    }
    
    private void initScreen() {
        // Initializing Display
        m_display = Display.getDisplay(this);
        fmMain = new Form(" ACME ARCADE ");
        // Initializing Command
        cmdExit = new Command("CIKIS", Command.EXIT, 0);        
        fmMain.addCommand(cmdExit);
        fmMain.setCommandListener(this);
        // Change Display
        m_display.setCurrent(fmMain);
    }
    
    /**
     * Each leading digit is shifted by the tail digit of matching rank, the last digit is copied
     * to the front, the final digit is dropped and a mod-10 digit sum is appended. E.g. 723456:
     * str3d 723, last3d 456, ranks 6, 5, 4; 7+4, 2+5, 3+6 mod 10 give 1, 7, 9; 6179456 loses its
     * last 6 to become 617945, whose digits sum to 32, giving 6179452.
     */
    private String convertCode(String code) {
        String tempCode = "";
        try {            
            //leading digits
            int i = code.length()-3;
            String str3d = code.substring(0, i);
            //last 3digit.
            i = code.length()-3;
            String last3d = code.substring(i);
            //parse all
            int val_rank1 = Integer.parseInt(last3d.substring(last3d.length()-1));//last digit
            int val_rank2 = Integer.parseInt(last3d.substring(last3d.length()-2, (last3d.length()-1)));//middle digit
            int val_rank3 = Integer.parseInt(last3d.substring(last3d.length()-3, (last3d.length()-2)));//first digit
            
            //processing
            if(str3d.length()==1){
                int val_50 = Integer.parseInt(str3d);
                int new_val_50 = (val_50 + val_rank1) % 10;
                tempCode = tempCode + val_rank1    + new_val_50   + last3d;
            }else if(str3d.length()==2){
                int val_50 = Integer.parseInt(str3d.substring(0,1));
                int val_51 = Integer.parseInt(str3d.substring(1));
                int new_val_50 = (val_50 + val_rank2) % 10;
                int new_val_51 = (val_51 + val_rank1) % 10;               
                tempCode = tempCode + val_rank1    + new_val_50   + new_val_51   + last3d;
            }else if(str3d.length()==3){
                int val_50 = Integer.parseInt(str3d.substring(0,1));
                int val_51 = Integer.parseInt(str3d.substring(1,2));
                int val_52 = Integer.parseInt(str3d.substring(2));
                int new_val_50 = (val_50 + val_rank3) % 10;
                int new_val_51 = (val_51 + val_rank2) % 10;
                int new_val_52 = (val_52 + val_rank1) % 10;
                tempCode = tempCode + val_rank1 + new_val_50 + new_val_51 + new_val_52 + last3d;
            }
            //drop last digit
            tempCode = tempCode.substring(0, tempCode.length() - 1);            
            //checksum
            int checkSum = 0;
            for (int j = 0; j < tempCode.length(); j++) {
                checkSum += Integer.parseInt("" + tempCode.charAt(j));
            }
            checkSum %= 10;
            //get code
            tempCode += checkSum;            
        } catch (Exception e) {
        }
        return tempCode;
    }
    
    private boolean checkUnlockCode(String aCode) {
        //check code...
        try {
            // Empty or non-numeric input, or more digits than an int holds, throws and yields
            // false.
            long codeNum = Integer.parseInt(aCode);
            String curCode = lockCode;
            long temp1 = Long.parseLong(curCode);
            // The expected code is lockCode * 10421 + 1, keeping only as many low digits as
            // lockCode has, through the modulus of 10 to the power of its length built in the loop
            // below.
            long temp2 = (long) ((temp1 * 10421) + 1);
            int divTemp = 1;
            int aLen = curCode.length();
            for (int ai = 0; ai < aLen; ai++) {
                divTemp *= 10;
            }
            temp2 = temp2 % divTemp;
            if (temp2 == codeNum) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
    
    private void proccess() {
        try {
            //open rms
            openRecStore(rms_isUnlock);
            String ret = readRecord();                                                
            // ret is the flag record; only "true" skips the lock screen and starts the game
            // through the superclass.
            if (ret.equals("true")) {
                unlock = true;                
                super.startApp();
            } else {            	
                //init screen
                initScreen();               
                //init midlet                
                openRecStore(rms_lockCode);
                lockCode = readRecord();                                                
                // A saved lock code is reused only when the flag is "Connect" and the code is
                // non-empty. In every other case a new code is generated and the flag is reset to
                // "NotConnect".
                if (ret.equals("Connect") && lockCode.length()>0) {                	
                    buildScreen(false);
                } else {
                	//init.
                	try
        			{
        				openRecStore(rms_isUnlock);
        				writeRecord("NotConnect");	
        			}catch(Exception e){}                	
                    //generate new lock code
                    lockCode = CONST_LOCKID + getMilliSecond(3);
                    lockCode = convertCode(lockCode);

                    try          	
        			{
        				openRecStore(rms_lockCode);
        				writeRecord(lockCode);	
        			}catch(Exception e){}    
                					                    
                    // Items are removed from index 0 until the form is empty, so each screen is
                    // rebuilt from scratch.
                    while(fmMain.size() > 0)
                    {
                    	fmMain.delete(0);
                    }
                   
                    fmMain.append(CONST_APPNAME);                                                            
                    cmdConnect = new Command("DEVAM", Command.SCREEN, 1);                    
                                        
                    fmMain.append("Hosgeldiniz.");
                    fmMain.append("\nOyununuz, Acme Arcade Kilidi ile korunmaktadir. Satin almak icin lutfen DEVAM a tiklayin.");                    
                    fmMain.append("\nDetayli bilgi: www.acme-arcade.example");
                    
                    fmMain.addCommand(cmdExit);
                    fmMain.addCommand(cmdConnect);                                        
                    
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
    
    private String getMilliSecond(int ms_length) {
    	String milliSecond = "";
    	// Takes the last ms_length digits of the epoch millisecond count as text, keeping leading
    	// zeros, e.g. ...1045 gives 045 for length 3.
    	String seed = new Date().getTime() + "";
    	milliSecond = seed.substring(seed.length() - ms_length);
    	return milliSecond;
    }
    
    private void buildConnectingScreen()
    {
    	while(fmMain.size() > 0)
        {
        	fmMain.delete(0);
        }
       	        
    	fmMain.append(CONST_APPNAME);  
        
		fmMain.append("\nOyununuzun kurulum islemleri gerceklestiriliyor.\n");		    	

		fmMain.append("\nLutfen bekleyin...");

    }
    
    private void buildScreen(boolean fail)
    {
        while(fmMain.size() > 0)
        {
        	fmMain.delete(0);
        }
        
        // Each removal is wrapped separately so one failure cannot stop the others. The commands
        // are then recreated and re-added, keeping the fields on the instances that commandAction
        // compares against.
        try
        {
        	fmMain.removeCommand(cmdUnlock);
        }catch(Exception e){}
        
        try
        {
        	fmMain.removeCommand(cmdConnect);
        }catch(Exception e){}
        
        try
        {
        	fmMain.removeCommand(cmdExit);
        }catch(Exception e){}
        
        // fail only changes the message and the label of cmdUnlock; both cases show the same
        // numeric field and commands.
        if(fail == true)
        {
        	fmMain.append("Hatali Sifre!\nLutfen tekrar deneyin.\n");        	
        	
        	cmdUnlock = new Command("Tekrar dene", Command.SCREEN, 0);
        	
        }
        else
        {                	
        	fmMain.append("Sifreniz, oyunun ucretlendirilecegi SMS ile size ulastirilacaktir. Lutfen sifrenizi girerek islemlerinizi tamamlayin.");                    
            
            cmdUnlock = new Command("Devam", Command.SCREEN, 0);
            
        }
        
        
        tfUnlockKey = new TextField("Sifre : ", "", 10, TextField.NUMERIC);
        
        fmMain.append(tfUnlockKey);
          
        cmdConnect = new Command("Yeni sifre al", Command.SCREEN, 1);
		
		cmdExit = new Command("CIKIS", Command.SCREEN, 2);
		
        fmMain.addCommand(cmdUnlock); 
                
                                        
		fmMain.addCommand(cmdConnect); 
		
		fmMain.addCommand(cmdExit);
    }
    
    private void buildScreenFinal()
    {
    	while(fmMain.size() > 0)
        {
        	fmMain.delete(0);
        }
    	
        try
        {
        	fmMain.removeCommand(cmdUnlock);
        }catch(Exception e){}
        
        try
        {
        	fmMain.removeCommand(cmdConnect);
        }catch(Exception e){}
    	
        try
        {
        	fmMain.removeCommand(cmdExit);
        }catch(Exception e){}
    	
    	// The game is not started here; the "true" flag written in proccessMsg lets the next
    	// launch start it directly.
    	fmMain.append("Oyununuzun kurulum islemi basariyla tamamlandi. Baslamak icin lutfen bu sayfadan cikip uygulamayi tekrar baslatin.");
    	
    	cmdExit = new Command("CIKIS", Command.SCREEN, 2);
    	
    	fmMain.addCommand(cmdExit); 
    	
    }
            
    /**
     * "true" stores the unlock flag and shows the final screen. "false" stores "Connect", so the
     * saved lock code is reused, and shows code entry. Anything else stores "NotConnect", which
     * forces a new lock code on the next launch, and shows the error screen.
     */
    public void proccessMsg(String msg) {
         if (msg.equals("true")) {
         	try
			{	
				openRecStore(rms_isUnlock);
				writeRecord("true");	
			}catch(Exception e){}
			 
			try
			 {
				 buildScreenFinal();
			 }catch(Exception e){}
		       
         } else if (msg.equals("false")) {       	 
			 try
			 {	
				 openRecStore(rms_isUnlock);
				 writeRecord("Connect");	
			 }catch(Exception e){}
			 buildScreen(false);
         } 
         else 
         {
        	 try
        	 {
        		 openRecStore(rms_isUnlock);
        		 writeRecord("NotConnect");
        	 }catch(Exception e){}       	 
        	 // ERROR!         	 
        	 errorScreen();
         }
    }
    
    public void startApp() {    	
        proccess();
    }

    public void pauseApp() {
		try {
			super.pauseApp();
		} catch (Exception e) {
    	}
    }

    public void destroyApp(boolean unconditional) {
		try {
			super.destroyApp(unconditional);
		} catch (Exception e) {}
    }

    /**
     * MIDP expects notifyDestroyed after the cleanup in destroyApp so the application manager can
     * end the MIDlet.
     */
    public void exitMidlet() {
        destroyApp(true);
        notifyDestroyed();
    }
    public void commandAction(Command c, Displayable d) {
        if (unlock == true) {
            return;
        }
        //exit
        if (c == cmdExit) {
            exitMidlet();            
        }
        //unlock
        else if (c == cmdUnlock) {
            // On a match the flag is stored before the game starts, so later launches skip the
            // lock. A mismatch rebuilds the entry form with the failure message.
            unlockCode = tfUnlockKey.getString();
            if (checkUnlockCode(unlockCode)) {                
                try {
            		openRecStore(rms_isUnlock);
        			writeRecord("true");
                } catch (Exception e) {
                }                
                unlock = true;
                try {
                	super.startApp();
                } catch (Exception e) {
                }               
               
            } else {                            	
            	buildScreen(true);                
            }
        }
        //connect       
        else if (c == cmdConnect) {
        	
        	buildConnectingScreen();
        	// connect receives this MIDlet and the current lockCode; the waiting screen just built
        	// stays until another screen builder replaces it.
        	new connect(this, lockCode);
        
        }
         
        }
    
    public void errorScreen()
    {
        while(fmMain.size() > 0)
        {
        	fmMain.delete(0);
        }
        
        fmMain.append(CONST_APPNAME);
        
        fmMain.append("\nBaglanti Hatasi!\n");
        
        fmMain.append("\nGPRS baglanti ve ayarlarinizi kontrol ederek tekrar deneyin.");
        
        try
        {
        	fmMain.removeCommand(cmdConnect);
        }catch(Exception e){}
        
        // The replacement reuses the cmdConnect field, so pressing it still takes the connect
        // branch of commandAction under the new label.
        cmdConnect = new Command("Tekrar dene", Command.SCREEN, 1);
        
        fmMain.addCommand(cmdConnect);  
    }
    
    private void openRecStore(String rmsName)
	{
		try
		{
			// Creates the store if it does not exist; any failure is swallowed, leaving rs
			// unchanged.
			rs = RecordStore.openRecordStore(rmsName, true);
		}catch(Exception e){}		 	
	}
	
	private boolean writeRecord(String msg) throws Exception
	{
		boolean writeInd = true;
		byte b[] = msg.getBytes();

		// Overwriting record 1 whenever any record exists keeps each store at a single record
		// holding the latest value; the store is closed after every write.
		if(rs.getNumRecords() > 0)
		{
			rs.setRecord(1, b, 0, b.length);
		}
		else
		{
			rs.addRecord(b, 0, b.length);
		}
		
		closeRecords();
		
		return writeInd;
	}
	
	private String readRecord() throws Exception
	{	
		String strRs = "";
		int len = 0;
		byte[] rply = new byte[100];
		
		if(rs.getNumRecords() > 0)
		{			
			// All records are joined, each read into a 100-byte buffer, so a longer record throws
			// to the caller. An empty store yields "" and is closed.
			for(int i = 1; i <= rs.getNumRecords(); i++)
			{
				len = rs.getRecord(i, rply, 0);
				strRs = strRs + new String(rply, 0, len);
			}					
			
			return strRs;
		}
		else{
			closeRecords();
		}
		
		return strRs;
	}
	
	private void closeRecords()
	{
		try	
		{
			rs.closeRecordStore();			
		}catch(Exception e){}	
	}
}
