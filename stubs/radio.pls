; Stand-in for the live radio station's playlist file: it lists the station's one stream.
[playlist]
NumberOfEntries=1
File1=/live
Title1=Loopback Radio
Length1=-1
Version=2
